/*
 * Stores typed values in a private SharedPreferences file reached through the current activity's
 * application context, and lets properties delegate to it. Each call looks the preferences up
 * again, so with no activity, getters return the default and setters do nothing. The delegate
 * picks a String, Long or Boolean accessor from the value's runtime type.
 */
package io.lorralor.apptest.utility

import android.content.Context
import android.content.SharedPreferences
import io.lorralor.apptest.ActivityProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceStore {

    /**
     * Returns null when ActivityProvider has no current activity, which every caller below treats
     * as storage being unavailable.
     */
    private fun getContext(): Context? {
        return ActivityProvider.getActivity()?.applicationContext
    }

    private fun getPreferences(): SharedPreferences? {
        return getContext()?.getSharedPreferences("lorralor", Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String): String {
        val pref = getPreferences() ?: return default
        // A missing key is written with the default, so the first default seen becomes the stored
        // value; a null result also falls back to the default.
        return if (pref.contains(key)) {
            pref.getString(key, default) ?: default
        } else {
            setString(key, default)
            default
        }
    }

    fun getLong(key: String, default: Long): Long {
        val pref = getPreferences() ?: return default
        return if (pref.contains(key)) {
            pref.getLong(key, default)
        } else {
            setLong(key, default)
            default
        }
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        val pref = getPreferences() ?: return default
        return if (pref.contains(key)) {
            pref.getBoolean(key, default)
        } else {
            setBoolean(key, default)
            default
        }
    }

    fun setString(key: String, value: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getPreferences()?.edit()?.putString(key, value)?.apply()
    }

    fun setLong(key: String, value: Long) {
        getPreferences()?.edit()?.putLong(key, value)?.apply()
    }

    fun setBoolean(key: String, value: Boolean) {
        getPreferences()?.edit()?.putBoolean(key, value)?.apply()
    }

    // Backs a property with a stored preference; unsupported types fall back to the default
    class PreferenceDelegate<T>(
        private val key: String,
        private val default: T
    ) : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            // Dispatch is on the default's runtime type, so preference("X", 5) yields an Int that
            // is never stored and always reads as 5.
            return when (default) {
                is String -> getString(key, default) as T
                is Long -> getLong(key, default) as T
                is Boolean -> getBoolean(key, default) as T
                else -> default
            }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            // Values of other types are not stored.
            when (value) {
                is String -> setString(key, value)
                is Long -> setLong(key, value)
                is Boolean -> setBoolean(key, value)
            }
        }
    }

    fun <T> preference(key: String, defaultValue: T): ReadWriteProperty<Any, T> {
        return PreferenceDelegate(key, defaultValue)
    }
}
