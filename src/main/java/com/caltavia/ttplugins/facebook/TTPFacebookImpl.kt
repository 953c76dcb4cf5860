/*
 * Logs a single Facebook SDK app event when an instance is constructed; the class adds no other
 * behavior.
 */
package com.caltavia.ttplugins.facebook

import android.util.Log
import com.facebook.appevents.AppEventsLogger
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.Facebook
import org.json.JSONObject

class TTPFacebookImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : Facebook {
    init {
        Log.d(TAG, "TTPFacebookImpl init")

        // FB analytics
        val appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        // Needs the app-info service registered beforehand, because its activity is what builds
        // the logger.
        val logger = AppEventsLogger.newLogger(appInfo.activity)
        // Each construction logs this event again.
        logger.logEvent("ttpFacebookInstalled")
    }

    companion object {
        val TAG = "TTPFacebookImpl"
    }
}
