package com.privotec.ttplugins.tt_plugins_facebook

import android.util.Log
import com.facebook.appevents.AppEventsLogger
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.Facebook
import org.json.JSONObject

class TTPFacebookImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : Facebook {
    init {
        Log.d(TAG, "TTPFacebookImpl init")

        // FB analytics
        val appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        val logger = AppEventsLogger.newLogger(appInfo.activity)
        logger.logEvent("ttpFacebookInstalled")
    }

    companion object {
        val TAG = "TTPFacebookImpl"
    }
}
