/*
 * Converts objects to JSON text, and JSON text back to objects of a given class, through one
 * shared Gson instance.
 */
package com.callalin.core.util;

import com.google.gson.Gson;

/** JSON to and from objects (Gson). */
public class NXJsonUtil {

    private static final Gson gson = new Gson();

    public static String toJsonString(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromObject(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
