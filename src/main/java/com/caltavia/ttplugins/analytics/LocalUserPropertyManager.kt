/*
 * Thin wrapper over one private preferences file. Writes go through apply, so they finish in the
 * background, and a null value removes the key. getInstance builds a new wrapper on each call, all
 * over the same file.
 */
package com.caltavia.ttplugins.analytics

import android.content.Context

/** User properties kept on the device (shared preferences "ttpUserProperties"). */
class LocalUserPropertyManager private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("ttpUserProperties", Context.MODE_PRIVATE)

    fun setUserProperty(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getAllUserProperties(): Map<String, *> = prefs.all

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        /** The manager of the app's one property store. */
        fun getInstance(context: Context) = LocalUserPropertyManager(context.applicationContext)
    }
}
