package io.lorralor.sharedmodule.utils

/** A string resource by name, the key itself when there is none (see KmmStrings.get). */
fun getString(context: Any?, key: String): String = KmmStrings.get(context, key)
