/*
 * One shared instance returns SDK texts for a resource id, in the locale stored in the common
 * preferences. It reads them through the application context last handed to getInstance(Context).
 */
package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.locale.NXPStringResourceReader;
import com.callalin.core.preference.NXToyCommonPreferenceController;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

/**
 * The account SDK's texts in the SDK locale (see NXLocalizedString). The context given last is
 * kept for the context-less getInstance().
 */
public class NXToyLocaleManager implements NXPStringResourceReader {

    private static NXToyLocaleManager instance;

    private Context context;

    public static synchronized NXToyLocaleManager getInstance(Context context) {
        NXToyLocaleManager manager = getInstance();
        // Keeps the application context rather than the one given, so a passed activity is not
        // held. Each call replaces the stored context.
        manager.context = context.getApplicationContext();
        return manager;
    }

    public static synchronized NXToyLocaleManager getInstance() {
        if (instance == null) {
            instance = new NXToyLocaleManager();
        }
        return instance;
    }

    public String getString(int resId) {
        // If getInstance(Context) was never called, context is still null here.
        return NXLocalizedString.getText(context, NXToyCommonPreferenceController.getInstance().getLocale(), resId);
    }
}
