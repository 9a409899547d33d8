/*
 * Binds a Context so screens can fetch a string by id alone, in the locale stored by the common
 * preference controller. The locale is read again on every call, so a change applies to the next
 * lookup.
 */
package kr.co.callalin.android.sns.email.util;

import android.content.Context;

import com.callalin.core.preference.NXToyCommonPreferenceController;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

/** The email screens' texts in the SDK locale (see NXLocalizedString). */
public class NPLocalizedStringWrapper {

    private final Context context;

    public NPLocalizedStringWrapper(Context context) {
        this.context = context;
    }

    public String getString(int resId) {
        return NXLocalizedString.getText(context, NXToyCommonPreferenceController.getInstance().getLocale(), resId);
    }
}
