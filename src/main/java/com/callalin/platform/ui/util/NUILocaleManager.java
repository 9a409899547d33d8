package com.callalin.platform.ui.util;

import android.content.Context;

import com.callalin.core.preference.NXToyCommonPreferenceController;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

/** The UI's texts in the SDK locale; used as NUILocaleManager.Companion.getString(context, resId). */
public final class NUILocaleManager {

    public static final Companion Companion = new Companion();

    private NUILocaleManager() {
    }

    /** The locale lookups. */
    public static final class Companion {

        private Companion() {
        }

        public String getString(Context context, int resId) {
            return NXLocalizedString.getText(context, NXToyCommonPreferenceController.getInstance().getLocale(), resId);
        }
    }
}
