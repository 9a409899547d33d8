package com.callalin.core.util;

import android.text.Editable;

/**
 * Passwords as char arrays, so they can be zero-filled after use instead of lingering in strings.
 */
public class NXCharUtil {

    /** The text of an Editable as a new char array. */
    public static char[] getChars(Editable editable) {
        char[] chars = new char[editable.length()];
        editable.getChars(0, editable.length(), chars, 0);
        return chars;
    }

    public static char[] toCharArray(CharSequence text) {
        char[] chars = new char[text.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = text.charAt(i);
        }
        return chars;
    }

    /** UTF-8 bytes as chars. */
    public static char[] toCharArray(byte[] bytes) {
        java.nio.CharBuffer buffer = java.nio.charset.StandardCharsets.UTF_8.decode(java.nio.ByteBuffer.wrap(bytes));
        char[] chars = new char[buffer.remaining()];
        buffer.get(chars);
        return chars;
    }

    public static boolean isNullOrEmpty(char[] chars) {
        return chars == null || chars.length == 0;
    }

    public static boolean isNotEmpty(char[] chars) {
        return !isNullOrEmpty(chars);
    }
}
