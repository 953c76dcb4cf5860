/*
 * Turns each paid impression of one ad type into reports: trackIlrdData picks the mediation type
 * from the ads manager's platform string, hands the revenue to the view report, the revenue
 * accumulator and the user-property tracker, then logs two adShow events, a MAX-only ad_impression
 * and a custom_ad_impression. Services are looked up once, when the tracker is built. adLocation
 * is the one piece of state the callers set that the payloads read, since every adShow payload
 * copies it at build time. The payload builders are public so other code can build the same
 * parameters, and trackShowFailed stands apart from the impression path.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.RevenueTracker
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

import org.json.JSONException
import org.json.JSONObject

/**
 * Reports one paid impression for a single ad type to AppsFlyer, the revenue tracker and
 * analytics. Analytics, AppsFlyer and the tracker are nullable; each call to them is skipped when
 * its service is absent.
 */
class AdEventTracker(serviceMap: TTPServiceManager.ServiceMap, adType: TTPAdType) {
    companion object {
        private const val TAG = "AdEventTracker"
    }
    /**
     * Fixed at construction; both label mappings, the adShow adType and the user-property call all
     * read it.
     */
    private val mAdType: TTPAdType = adType
    /**
     * Starts as "NA" until a show sets it, and is read into every adShow event.
     */
    var adLocation:String? = "NA"
    /** The ad and the interstitial show mode of the current show. */
    var ad: TTPAd? = null
    var rvMode: TTPInterstitialRvMode? = null
    /**
     * Declared non-null, unlike the three services below, so every path reads the ads manager and
     * session manager without a null check.
     */
    private val mAdManager:TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    private val mSessionMgr:TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    private val mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)
    private val mAppsFlyer: AppsFlyer? = serviceMap.getService(
        AppsFlyer::class.java
    )
    private var mRevenueTracker: RevenueTracker? = serviceMap.getService(RevenueTracker::class.java)

    /**
     * Label passed to reportAdView: REWARDED_ADS gives "rv", APP_OPEN gives "appopen", and any
     * type outside the five gives "none".
     */
    private fun appsFlyerAdType():String {
        return if (mAdType == TTPAdType.BANNERS) {
            "banners"
        } else if (mAdType == TTPAdType.INTERSTITIALS) {
            "interstitial"
        } else if (mAdType == TTPAdType.REWARDED_ADS) {
            "rv"
        } else if (mAdType == TTPAdType.REWARDED_INTERSTITIAL) {
            "rewardedinter"
        }  else if (mAdType == TTPAdType.APP_OPEN) {
            "appopen"
        } else {
            "none"
        }
    }

    /**
     * Sends two adShow payloads built from the same base parameters. Only the first gets publisher
     * revenue and creativeId. Only the second gets precision.
     */
    private fun sendAdShowEvent(adResponse:TTPAd, ilrdData:TTPILRDData, adUnitId: String?, calculatedCpm: Double?, adUnitCpm: Double?) {
        // Base parameters: the fields of createParamsForEvent plus adType, adProvider, inHouse,
        // location and sessionIndex, all copied before either payload diverges.
        val eventParameters = adShowParams(adResponse)
        // copy taken before the revenue fields are added
        val kochavaParameters = JSONObject(eventParameters.toString())
        // Both payloads share one try, so a put that throws while the first is being filled leaves
        // the second without its revenue fields as well.
        try {
            eventParameters.apply {
                put("ilrd_publisher_revenue", ilrdData.revenue)
                put("value", ilrdData.revenue)
                put("currency", "USD")
                put("creativeId", ilrdData.creativeIdentifier)
                // The optional fields are left out entirely when null, not written as null values.
                adUnitId?.let { put("adUnitId", it) }
                calculatedCpm?.let { put("calculatedCpm", it) }
                adUnitCpm?.let { put("adUnitCpm", it) }
            }
            kochavaParameters.apply {
                put("ilrd_precision", ilrdData.precision)
                put("value", ilrdData.revenue)
                put("currency", "USD")
            }

        } catch (e: JSONException) {
            Log.e(TAG, "request: paidEventHandler: can't create paidEventInfo")
            e.printStackTrace()
        }
        // Both payloads are logged even when a put failed, so a payload may be missing some
        // fields.
        mAnalytics?.logEvent(
            4L,
            "adShow",
            eventParameters,
            false
        )
        // Same event name as the call above; only the first argument and the payload differ.
        mAnalytics?.logEvent(
            2L,
            "adShow",
            kochavaParameters,
            false
        )

    }

    /**
     * These labels differ from appsFlyerAdType for banners, interstitials and rewarded video. Keep
     * each mapping tied to its own consumer.
     */
    private fun firebaseImpressionAdType():String {
        // Feeds ad_format of adImpressionParams; a type outside the five falls back to "none", as
        // in the other mapping.
        return if (mAdType == TTPAdType.BANNERS) {
            "Banner"
        } else if (mAdType == TTPAdType.INTERSTITIALS) {
            "Interstitial"
        } else if (mAdType == TTPAdType.REWARDED_ADS) {
            "RewardedVideo"
        } else if (mAdType == TTPAdType.REWARDED_INTERSTITIAL) {
            "rewardedinter"
        }  else if (mAdType == TTPAdType.APP_OPEN) {
            "appopen"
        } else {
            "none"
        }
    }

    /**
     * Takes its payload from adImpressionParams, so value is the raw revenue and ad_unit_name is
     * always "NA"; the logEvent call adds a trailing true that the adShow calls leave out.
     */
    private fun sendFirebaseAdImpressionEvent(ad: TTPAd, ilrdData: TTPILRDData) {
        val eventParameters = adImpressionParams(ad, ilrdData)
        mAnalytics?.logEvent(4L, "custom_ad_impression", eventParameters, false, true)
    }

    /**
     * Only MAX mediation sends the ad_impression event. The ad_platform value is fixed to
     * "AppLovin" to match.
     */
    private fun sendMaxAdImpressionEvent(mediationType:TTPMediationType, adResponse: TTPAd, ilrdData: TTPILRDData) {

        if(mediationType != TTPMediationType.MAX) {
            return
        }

        // Built from an empty object rather than adShowParams, so it carries none of the adShow
        // fields.
        val eventParameters = JSONObject()
        try {
            eventParameters.apply {
                put("value", ilrdData.revenue)
                put("currency", "USD")
                put("ad_platform", "AppLovin")

                // ad_source has no "NA" fallback; if maxNetworkName returns null, org.json's put
                // removes the key instead of storing a value.
                put("ad_source",adResponse.maxNetworkName())
                put("ad_unit_name",adResponse.maxAdUnitId()?:"NA")
                put("ad_format",adResponse.maxAdFormat()?:"NA")

            }
        } catch (e: JSONException) {
            Log.e(TAG, "request: paidEventHandler: can't create paidEventInfo")
            e.printStackTrace()
        }
        // Logged even when a put failed, so the payload may lack the later fields.
        mAnalytics?.logEvent(
            4L,
            "ad_impression",
            eventParameters,
            false
        )
    }

    /**
     * With no ILRD data, value and currency become "NA". A null network falls back to the ads
     * manager's default network name.
     */
    fun adImpressionParams(ad: TTPAd?, ilrdData: TTPILRDData?): JSONObject {
        val params = JSONObject()
        try {
            params.apply {
                // When revenue is present it is written unchanged here, with no call to
                // getNormalizedRevenueValue.
                put("value", ilrdData?.revenue ?: "NA")
                put("currency", ilrdData?.currency ?: "NA")
                // The label comes from firebaseImpressionAdType, so REWARDED_ADS is written as
                // "RewardedVideo" here.
                put("ad_format", firebaseImpressionAdType())
                put("ad_platform", mAdManager.adPlatform)
                put("ad_source", ad?.adNetwork ?: mAdManager.defaultNetworkName)
                // Always "NA" here, whereas the MAX ad_impression payload uses the ad's own unit
                // id.
                put("ad_unit_name","NA")
            }
        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return params
    }

    /**
     * Builds a four-field ILRD payload; only the network has a fallback, so a null currency or
     * precision makes org.json's put drop that key.
     */
    fun buildIlrdEvent(ttpilrdData: TTPILRDData, adNetwork: String?):JSONObject {
        val parameters = JSONObject()
        try {
            parameters.run {
                put("network",  adNetwork ?: mAdManager.defaultNetworkName)
                put("revenue", ttpilrdData.revenue)
                put("currency", ttpilrdData.currency)
                put("precision", ttpilrdData.precision)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }

        return parameters
    }

    fun adShowParams(adResponse: TTPAd?): JSONObject {
        // Fields put below overwrite any key of the same name that the base object already holds.
        val eventParameters = TTPAdProviderUtils.createParamsForEvent(adResponse)
        try {
            eventParameters.apply {
                put("adType", TTPAdProviderUtils.adShowAdType(mAdType))
                // A missing network is written as an empty string here, not "NA" as in the
                // mediation fields.
                put("adProvider", adResponse?.adNetwork ?: "")
                // Always 0 on this path.
                put("inHouse", 0)
                put("location", adLocation ?: "NA")
                // Read anew on each build, so payloads carry the session current at the time of
                // the show.
                put("sessionIndex", mSessionMgr.sessionNumber)
            }
        } catch (e: JSONException) {
            // On failure the partly filled object is still returned and used.
            Log.e(TAG, "failed to create params for adShow event. exception - $e")
        }
        return eventParameters
    }

    /**
     * Entry point for each paid impression. Revenue is accumulated and tracked before the events
     * are logged. The order among the three events follows the shown calls.
     */
    fun trackIlrdData(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, calculatedCpm: Double? = null, adUnitCpm: Double? = null) {
        log("request: paidEventHandler block called:adNetwork=${ad.adNetwork} mnAdType=$mAdType")

        // Only the exact platform string "max" selects MAX. Every other value, including a
        // differently cased one, is treated as ADMOB.
        val mediationType = if(mAdManager.adPlatform == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
        // Gets the view-report label from appsFlyerAdType, not the impression label; each of these
        // three calls runs only if its service is present.
        mAppsFlyer?.reportAdView(mediationType, appsFlyerAdType(), ad.adNetwork, ilrdData)
        mAnalytics?.accumulateRevenue(ilrdData.revenue)
        mRevenueTracker?.trackAdUserProperties(mAdType, ilrdData.revenue)

        // calculatedCpm and adUnitCpm default to null, so callers without floor data leave those
        // keys out of the first adShow payload.
        sendAdShowEvent(ad, ilrdData, adUnitId, calculatedCpm, adUnitCpm)
        sendMaxAdImpressionEvent(mediationType, ad, ilrdData)
        sendFirebaseAdImpressionEvent(ad, ilrdData)
    }

    /**
     * Takes its ad type as a parameter instead of using the handler's own type. A null error is
     * reported as "unknown error".
     */
    fun trackShowFailed(adType:TTPAdType, adUnitId: String?, error: String?, eCPM: String? = null) {
        // Building and logging share one try, so a JSON failure skips the adShowFailed event
        // entirely, unlike sendAdShowEvent, which logs whatever it built.
        try {
            val eventParameters = JSONObject().apply {
                put("adType", TTPAdProviderUtils.adShowAdType(adType))
                put("error", error ?: "unknown error")
                adUnitId?.let { put("adUnitId", it) }
                // The eCPM is written as the string the caller passed, not as a number.
                eCPM?.let { put("eCPM", it) }
            }
            mAnalytics?.logEvent(
                4L,
                "adShowFailed",
                eventParameters,
                false, true
            )

        } catch (e: JSONException) {
            Log.e(TAG, "failed to create adShowFailed. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * Debug-level logging under the tracker's tag.
     */
    private fun log(msg:String) {
        Log.d(TAG, msg)
    }
}
