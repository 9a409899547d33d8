package io.lorralor.sharedmodule.utils

/**
 * The app's string of that name (KmmStrings.get): the name itself when there is none.
 */
fun getString(context: Any?, key: String): String = KmmStrings.get(context, key)
