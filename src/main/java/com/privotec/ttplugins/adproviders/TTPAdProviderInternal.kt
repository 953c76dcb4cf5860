/*
 * Declares the analytics calls an ad provider offers its ad-type implementations: loaded-adapter
 * info, readiness with optional revenue and cache error, request events, and free-form events
 * carrying extra JSON.
 */
package com.privotec.ttplugins.adproviders

import android.util.Pair
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

interface TTPAdProviderInternal {
    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: List<Pair<String, Long>>?)
    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage: String? = null
    )

    fun sendAdRequestEvent(adType: TTPAdType)
    fun logAnalytics(type: String, additionalInfo: JSONObject?)
}
