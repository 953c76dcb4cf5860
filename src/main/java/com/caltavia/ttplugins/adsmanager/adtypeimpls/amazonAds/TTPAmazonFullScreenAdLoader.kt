package com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.caltavia.ttplugins.core.common.TTPConsentData
import org.json.JSONObject

/***
 * The class is responsible for creating a block of code to load full screen video ad.
 */

class TTPAmazonFullScreenAdLoader(context: Context, private val amazonSlotId: String, private val mGlobalConfig: JSONObject?, consentData: TTPConsentData?) {

    // Create an ad request to load an ad
    private val adLoader: DTBAdRequest = DTBAdRequest()

    /**
     * Create a an apsAdLoader
     */
    init {
        // Size comes from the "orientation" key of the global config; any value other than exactly
        // "landscape" (case-sensitive), a missing key or a null config gives portrait 320x480.
        val orientation = getOrientation()

        // Consent targeting is added before the video size is set; with null consent data no
        // privacy key is sent at all.
        setConsent(consentData)
        this.adLoader.setSizes(DTBAdSize.DTBVideo(orientation.first, orientation.second, this.amazonSlotId))
    }

    private fun getOrientation(): Pair<Int, Int> {
        val isLandscape = this.mGlobalConfig?.optString("orientation", "").equals("landscape", ignoreCase = false)
        val width: Int
        val height: Int

        if (isLandscape) {
            width = 480
            height = 320
        } else {
            width = 320
            height = 480
        }
        return Pair(width, height)
    }


    /**
     * Set consent from ttpCore
     *
     */
    private fun setConsent(consentData: TTPConsentData?) {

        if (consentData != null) {

            // Inside CCPA jurisdiction the value is "1YN" with consent and "1YY" without; outside
            // it is always "1--" whatever the consent.
            val apsPrivacy: String = if (consentData.isCcpaJurisdiction) {
                if (consentData.gotConsent()) "1YN" else "1YY"
            } else {
                "1--"
            }

            // The key follows the same jurisdiction test as the value, so "us_privacy" only ever
            // carries the 1Y? strings.
            val apsPrivacyKey = if (consentData.isCcpaJurisdiction) {
                "us_privacy"
            } else {
                "aps_privacy"
            }

            Log.d(TAG, "getAPSPrivacy :$apsPrivacy")

            this.adLoader.putCustomTarget(apsPrivacyKey, apsPrivacy)
        }
    }

    /**
     * Getter to the current ad loader
     */
    fun getAdLoader(): DTBAdRequest {
        // Returns the same request used by loadAd, so callers share its sizes and targeting.
        return this.adLoader
    }

    /**
     * Load ad with current adloader and given callback
     */
    fun loadAd(callback: DTBAdCallback) {
        this.adLoader.loadAd(callback)
    }

    companion object {
        const val TAG = "TTPAmazonFullScreenAdLoader"
    }

}
