/*
 * Process-wide singleton created eagerly in the companion; sharedInstance always returns that same
 * object, and recordErrorCode only writes the code to the error log.
 */
package com.caltavia.ttplugins.core.common

import android.content.Context
import android.util.Log

/** The SDK's error-reporting singleton; it keeps the application context it reports with. */
class TTPErrorCenter private constructor() {
    var context: Context? = null

    /** Records an error the SDK met, in the log. */
    fun recordErrorCode(code: TTPErrorCode) {
        Log.e("TTPErrorCenter", "recordErrorCode: $code")
    }

    companion object {
        private val instance = TTPErrorCenter()

        @JvmStatic
        fun sharedInstance(): TTPErrorCenter = instance
    }
}
