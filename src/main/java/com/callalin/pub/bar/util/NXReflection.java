/*
 * Looks up public fields and methods by class name and calls them, catching Exception and
 * LinkageError so callers only test for null. A null result may also be a real null return value;
 * the two can't be told apart.
 */
package com.callalin.pub.bar.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches optional classes by name. Every failure, an absent class included, gives null.
 */
public class NXReflection {

    public static Object readField(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getField(fieldName);
            return field.get(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = Class.forName(className).getMethod(methodName, parameterTypes);
            // A null receiver because the method is static; args must match parameterTypes or the
            // call fails into null.
            return method.invoke(null, args);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (target == null) {
            return null;
        }

        try {
            // getMethod finds only public methods, inherited ones included, on the target's
            // runtime class.
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(target, args);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
