package com.callalin.core.util;

import android.util.Patterns;

/**
 * String checks shared by the platform code. "Null" here means null or empty; "blank" also counts
 * text of white space only.
 */
public class NXStringUtil {

    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    public static boolean isNullOrEmpty(String str) {
        return isNull(str);
    }

    public static boolean isNullOrBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isNullOrBlank(str);
    }

    /**
     * True for one or more ASCII digits and nothing else: "42" passes, "-1", "4.2" and "" do not.
     */
    public static boolean isDecimal(String str) {
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isValidEmail(String str) {
        return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }
}
