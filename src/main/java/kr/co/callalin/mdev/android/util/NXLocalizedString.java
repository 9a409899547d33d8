package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A string resource in the SDK's locale (language_COUNTRY, e.g. "ja_JP") rather than the device's;
 * a null or empty locale gives the device's text.
 */
public class NXLocalizedString {

    public static String getText(Context context, String locale, int resId) {
        if (locale == null || locale.isEmpty()) {
            return context.getString(resId);
        }
        String[] parts = locale.split("_");
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        return context.createConfigurationContext(config).getString(resId);
    }
}
