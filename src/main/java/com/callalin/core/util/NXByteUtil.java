package com.callalin.core.util;

import android.util.Base64;

/** Byte helpers. */
public class NXByteUtil {

    /** The bytes of a base64 text (default alphabet); a text that is no base64 gives no bytes. */
    public static byte[] base64Decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
