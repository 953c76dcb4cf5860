/*
 * Builds one Amazon DTB request per call and starts it, handing the result straight to the
 * caller's callback, so the class keeps no state. Only the slot size and the privacy target vary
 * between requests.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAdFormat
import com.caltavia.ttplugins.core.common.TTPConsentData

/**
 * Requests an Amazon APS bid for a banner slot (320x50), or a leaderboard slot (728x90) when the format is
 * LEADER, with the user's CCPA answer as its privacy target.
 */
class TTPAmazonBannerLoaderImpl {

    fun loadAd(context: Context, slotId: String, format: MaxAdFormat, consentData: TTPConsentData, callback: DTBAdCallback) {
        Log.d(TAG, "loadAd:: slotId = $slotId, format = ${format.label}")
        val request = DTBAdRequest()
        // In CCPA areas consent sends "1YN" and no consent sends "1YY"; outside them, the fixed
        // aps_privacy value is sent instead.
        if (consentData.isCcpaJurisdiction) {
            request.putCustomTarget("us_privacy", if (consentData.gotConsent()) "1YN" else "1YY")
        } else {
            request.putCustomTarget("aps_privacy", "1--")
        }
        // Every format but LEADER, including MREC, gets the 320x50 size.
        request.setSizes(if (format == MaxAdFormat.LEADER) DTBAdSize(728, 90, slotId) else DTBAdSize(320, 50, slotId))
        request.loadAd(callback)
    }

    companion object {
        private const val TAG = "TTPAmazonBannerLoaderImpl"
    }
}
