package com.callalin.core.locale;

/**
 * Gives a string resource as text, in whatever locale the reader keeps (see NXToyLocaleManager).
 */
public interface NXPStringResourceReader {

    String getString(int resId);
}
