/*
 * Helpers that turn ad data into JSON event parameters and string labels. createParamsForEvent
 * fills one ad's mediation fields, and getEventParamsJsonObject packs the ads manager's keyword
 * list into numbered segments. The revenue helpers scale micros and cap values. The object holds
 * no state besides the log tag, so calls can come in any order.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager

import org.json.JSONException
import org.json.JSONObject

object TTPAdProviderUtils {
    const val TAG = "TTPAdProvidersUtils"

    /**
     * A null ad or null field yields "NA"; on a JSONException, the fields already put are still
     * returned.
     */
    fun createParamsForEvent(ttpAd: TTPAd?): JSONObject {
        val eventParams = JSONObject()
        try {
            eventParams.put("mediation_instance_id", ttpAd?.adSourceInstanceId?:"NA")
            eventParams.put("mediation_group_name", ttpAd?.mediationGroupName?:"NA")
            eventParams.put("mediation_ab_test", ttpAd?.mediationAbTestName?:"NA")
            eventParams.put("mediation_ab_variant", ttpAd?.abTestVariantName?:"NA")
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create createParamsForEventFromResponse. exception -$e")
            e.printStackTrace()
        }
        return eventParams
    }

    /**
     * The cap is only from above, so negative values pass through unchanged.
     */
    fun getNormalizedRevenueValue(value:Float):Float {
        return if (value > 0.5f) 0.5f else value
    }

    /**
     * For example, 200000 micros gives 0.2, while 750000 gives 0.75, which is capped to 0.5.
     */
    fun getNormalizedRevenueValueFromMicros(value:Long):Float {
        return getNormalizedRevenueValue(value.toFloat() / 1000000.0f)
    }

    /**
     * Unlisted types give "NA"; some labels differ from the enum names, e.g. REWARDED_ADS gives
     * "REWARDED_VIDEO".
     */
    fun adShowAdType(adType: TTPAdType): String {
        return if (adType == TTPAdType.BANNERS) {
            "BANNERS"
        } else if (adType == TTPAdType.INTERSTITIALS) {
            "INTERSTITIAL"
        } else if (adType == TTPAdType.REWARDED_ADS) {
            "REWARDED_VIDEO"
        } else if (adType == TTPAdType.REWARDED_INTERSTITIAL) {
            "REWARDED_INTERSTITIAL"
        } else if (adType == TTPAdType.APP_OPEN) {
            "APP_OPEN"
        } else {
            "NA"
        }
    }

    /**
     * Only 1, 2 and 3 have labels; any other value gives "UNKNOWN".
     */
    fun convertPrecisionType(precisionType: Int): String {
        when (precisionType) {
            1 -> {
                return "ESTIMATED"
            }
            2 -> {
                return "PUBLISHER_PROVIDED"
            }
            3 -> {
                return "PRECISE"
            }
            else -> return "UNKNOWN"
        }
    }

    @Throws(JSONException::class)
    fun getEventParamsJsonObject(adsManager: TTPAdsManager): JSONObject? {
        val keywords = adsManager.keywordsKeyValueList
        var bundle: JSONObject? = null
        var segmentCounter = 0
        val suffixBase = "admobSegments"
        if (keywords != null) {
            bundle = JSONObject()

            var strVal = ""
            for (value in keywords) {
                // Pending text is flushed first; then, for example, a 200-char value becomes
                // chunks of 99, 99 and 2 under three keys.
                if (value.length >= 99) {
                    if (strVal.isNotEmpty()) {
                        val suffix = if (segmentCounter != 0) "_$segmentCounter" else ""
                        bundle.put(suffixBase + suffix, strVal)
                        segmentCounter++
                        strVal = ""
                    }

                    val bigSegmentedValue = value.chunked(99)
                    bigSegmentedValue.forEach {
                        val suffix = if (segmentCounter != 0) "_$segmentCounter" else ""
                        bundle.put(suffixBase + suffix, it)
                        segmentCounter++
                    }
                    continue
                } else if ((strVal.length + value.length) >= 99) {
                    val suffix = if (segmentCounter != 0) "_$segmentCounter" else ""
                    bundle.put(suffixBase + suffix, strVal)
                    segmentCounter++
                    strVal = value
                } else {
                    var delimiter = ";"
                    if (strVal.isEmpty()) {
                        delimiter = ""
                    }
                    strVal += delimiter + value
                }

                // The current key always mirrors strVal. For example, 60 a's then 50 b's gives
                // admobSegments = the a's and admobSegments_1 = the b's.
                if (strVal.isNotEmpty()) {
                    val suffix = if (segmentCounter != 0) "_$segmentCounter" else ""
                    bundle.put(suffixBase + suffix, strVal)
                }
            }
        }
        return bundle
    }
}
