package com.caltavia.ttplugins.core.common

import android.content.Context

/** The SDK's error-reporting singleton; it keeps the application context it reports with. */
class TTPErrorCenter private constructor() {
    var context: Context? = null

    companion object {
        private val instance = TTPErrorCenter()

        @JvmStatic
        fun sharedInstance(): TTPErrorCenter = instance
    }
}
