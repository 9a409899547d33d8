package com.callalin.pub.bar;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Texts the SDK config gives per language, kept in preferences. A config value is either plain
 * text or an object of texts by language code: {"en": "...", "ko": "..."}.
 */
class NXPatcherLocalizationManager {
    private static final String PREF_NAME = "nxpub_localization";
    private static final String KEY_LOCALIZATION = "localization";

    /**
     * The stored text of the key, or the default when there is none.
     */
    static String getLocalizedString(Context context, String key, String defaultString) {
        if (context == null) {
            return defaultString;
        }
        return NXSystemInfo.getPreferences(context, PREF_NAME).getString(key, defaultString);
    }

    /**
     * Replaces the stored texts with the config's "localization" texts of the language.
     */
    static void loadLocalizedString(Context context, JSONObject config, String language) {
        if (context == null || config == null) {
            return;
        }

        JSONObject all = config.optJSONObject(KEY_LOCALIZATION);
        JSONObject texts = all == null ? null : all.optJSONObject(language);
        SharedPreferences.Editor editor = NXSystemInfo.getPreferences(context, PREF_NAME).edit().clear();
        if (texts != null) {
            for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, texts.optString(key));
            }
        }
        editor.apply();
    }

    /**
     * Puts the config's text of the key for the language into the editor, or removes the key when
     * the config has none.
     */
    static void saveLocalizedString(SharedPreferences.Editor editor, JSONObject config, String key, String language) {
        Object value = config.opt(key);
        String text = null;
        if (value instanceof JSONObject) {
            text = ((JSONObject) value).optString(language, null);
        } else if (value instanceof String) {
            text = (String) value;
        }

        if (text == null) {
            editor.remove(key);
        } else {
            editor.putString(key, text);
        }
    }
}
