package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

/**
 * The account SDK's common settings, kept in shared preferences: the two device UUIDs (made once,
 * at the first init), the SDK locale (the device's until set) and whether a banned user gets an
 * alert rather than a toast. NPAccount initializes it with the host activity.
 */
public class NXToyCommonPreferenceController {

    private static final String PREF_NAME = "NXToyCommonPreference";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_UUID2 = "uuid2";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_USE_BAN_DIALOG = "useBanDialog";
    private static NXToyCommonPreferenceController instance;

    private SharedPreferences preferences;

    public static synchronized NXToyCommonPreferenceController getInstance() {
        if (instance == null) {
            instance = new NXToyCommonPreferenceController();
        }
        return instance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (getUUID() == null) {
            preferences.edit().putString(KEY_UUID, UUID.randomUUID().toString()).apply();
        }
        if (getUUID2() == null) {
            preferences.edit().putString(KEY_UUID2, UUID.randomUUID().toString()).apply();
        }
    }

    public String getUUID() {
        return preferences.getString(KEY_UUID, null);
    }

    public String getUUID2() {
        return preferences.getString(KEY_UUID2, null);
    }

    /** The SDK locale as language_COUNTRY, e.g. "en_US". */
    public String getLocale() {
        return preferences.getString(KEY_LOCALE, Locale.getDefault().toString());
    }

    public void setLocale(String locale) {
        preferences.edit().putString(KEY_LOCALE, locale).apply();
    }

    public boolean useBanDialog() {
        return preferences.getBoolean(KEY_USE_BAN_DIALOG, true);
    }
}
