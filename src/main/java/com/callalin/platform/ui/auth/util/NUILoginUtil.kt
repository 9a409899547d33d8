package com.callalin.platform.ui.auth.util

import android.app.Activity
import android.view.autofill.AutofillManager

/**
 * Asks the autofill service to save what the sign-in form holds; callers check for Android O.
 * A device without the service ignores it.
 */
fun saveAccountInfoToAutofillService(activity: Activity?) {
    activity?.getSystemService(AutofillManager::class.java)?.commit()
}
