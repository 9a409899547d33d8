/*
 * Holds a replaceable supplier of the current Activity; getActivity returns null until setProvider
 * is called.
 */
package io.lorralor.apptest

import android.app.Activity

object ActivityProvider {
    private var provider: (() -> Activity?)? = null

    fun getActivity(): Activity? {
        return provider?.invoke()
    }

    fun setProvider(provider: () -> Activity?) {
        this.provider = provider
    }
}
