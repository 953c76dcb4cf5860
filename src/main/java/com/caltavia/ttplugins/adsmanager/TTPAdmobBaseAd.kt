/*
 * Abstract base for ads mediated through AppLovin MAX that turns a loaded MaxAd into revenue data,
 * a breadcrumb and a network name, and serves the TTPAd reporting properties from its own fields.
 * adNetwork and adapterResponseInfo read mAdNetwork and maxWaterfall, which start as a fallback
 * name and null, so they only report real values once those fields are assigned. Privacy settings
 * and app info are fetched from the service map at construction. Subclasses supply tag, loadAd and
 * isLoaded.
 */
package com.caltavia.ttplugins.adsmanager

import android.util.Log
import android.util.Pair

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

abstract class TTPAdmobBaseAd(serviceMap: TTPServiceManager.ServiceMap) : TTPAd {

    /**
     * Null when the service map has no PrivacySettings; consentData then falls back to an empty
     * map.
     */
    var mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    protected var mAppInfo: TTPAppInfo
    /**
     * adNetwork returns this as is, so it stays "max-unknown" until something assigns it.
     */
    var mAdNetwork = "max-unknown"
    /**
     * While null, adapterResponseInfo returns an empty list rather than null.
     */
    var maxWaterfall: MaxAdWaterfallInfo? = null
    private var mAdRequestId: String? = null

    init {
        // Not checked for null; construction fails if the service map holds no app info.
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    }

    /**
     * Caps revenue at 15 with no lower bound: 22.4 becomes 15, while 0.003 or a negative value
     * passes unchanged.
     */
    private fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        val MAX_REVENUE = 15.0f
        return if (rawRevenue > MAX_REVENUE) MAX_REVENUE else rawRevenue
    }

    fun createILRDData(ad: MaxAd): TTPILRDData {
        // A missing precision or creative id becomes "NA", so TTPILRDData always gets non-null
        // strings.
        val revenuePrecision = ad.revenuePrecision ?: "NA"
        val creativeId = ad.creativeId ?: "NA"

        // Revenue is narrowed from Double to Float before the cap, and the currency is always
        // "USD".
        return TTPILRDData(getNormalizedRevenueValue(ad.revenue.toFloat()), "USD", revenuePrecision, creativeId).apply {
            setAdditionalILRDData(ad.networkPlacement, ad.placement)
        }
    }

    fun extractAdNetwork(ad: MaxAd): String {
        // A null network name falls back to the same default as mAdNetwork before TTPUtils maps
        // it.
        return TTPUtils.convertMaxMedName(ad.networkName ?: "max-unknown")
    }

    override val adNetwork: String
        get() = mAdNetwork

    override val adSourceInstanceId: String?
        get() = "NA"

    override val abTestVariantName: String
        get() {
            return "NA"
        }

    /**
     * Builds a new list on every read, with one pair of adapter class name and latency in
     * milliseconds per network response, in waterfall order.
     */
    override val adapterResponseInfo: List<Pair<String, Long>>? get() {
        val list = mutableListOf<Pair<String, Long>>()
        maxWaterfall?.let { waterfall ->
            waterfall.networkResponses?.let {
                for (resp in it) {
                    list.add(Pair(resp.mediatedNetwork.adapterClassName, resp.latencyMillis))
                }
            }
        }
        return list
    }

    /**
     * Built anew on each read, so it follows later changes to the privacy map.
     */
    val consentData: TTPConsentData get() {
        return TTPConsentData(mPrivacySettings?.privacyMap ?: HashMap())
    }

    override val mediationGroupName: String?
        get() = "NA"

    override val mediationAbTestName: String?
        get() = "NA"

    abstract val tag: String

    abstract fun loadAd(key: String?)

    abstract fun isLoaded(): Boolean

    /** Kept for the request events of this ad's current load. */
    fun setAdRequestId(adRequestId: String) {
        mAdRequestId = adRequestId
    }

    /**
     * Uses the raw, uncapped revenue; with tag "Inter" and adType "interstitial" it writes
     * "Inter:interstitial:onAdLoaded:adNetwork=<mapped name>:revenue=<raw value>".
     */
    fun sendAdLoadedBreadcrumb(ad: MaxAd, adType: String) {
        TTPBreadCrumbs.writeBreadCrumb("$tag:$adType:onAdLoaded:adNetwork=${extractAdNetwork(ad)}:revenue=${ad.revenue}")
    }

    /** Mintegral's ROAS postback goes through the Mintegral SDK, which is not in this build; it is only logged. */
    fun mintegralROASDataPostback(ad: MaxAd) {
        if (ad.networkName == "Mintegral") Log.d(tag, "mintegralROASDataPostback: revenue=${ad.revenue}")
    }
}
