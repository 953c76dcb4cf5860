package com.privotec.adsmanager

import android.util.Pair

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

open class TTPAdmobBaseAd(serviceMap: TTPServiceManager.ServiceMap) {

    /**
     * Looked up as nullable, so privacy settings may be absent from the service map.
     */
    var mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
    protected var mAppInfo: TTPAppInfo
    var mAdNetwork = "max-unknown"
    protected var mRequestHandler = TTPAdmobRequestHandler()
    protected var mMaxWaterfall: MaxAdWaterfallInfo? = null
    protected var isFirstLoad: Boolean = true

    init {
        // Cast without a null check; construction fails if the service map holds no app info.
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
    }

    /**
     * Revenue is capped at 15.0 before it goes into the impression data; a raw value of 42.7 is
     * reported as 15.0, while 3.2 passes through unchanged.
     */
    private fun getNormalizedRevenueValue(rawRevenue: Float): Float {
        val MAX_REVENUE = 15.0f
        return if (rawRevenue > MAX_REVENUE) MAX_REVENUE else rawRevenue
    }

    fun createILRDData(ad: MaxAd): TTPILRDData {
        // Absent precision or creative id is reported as "NA" so the impression record never holds
        // null for these fields.
        val revenuePrecision = ad.revenuePrecision ?: "NA"
        val creativeId = ad.creativeId ?: "NA"

        return TTPILRDData(getNormalizedRevenueValue(ad.revenue.toFloat()), "USD", revenuePrecision, creativeId).apply {
            setAdditionalILRDData(ad.networkPlacement, ad.placement)
        }
    }

    protected fun extractAdNetwork(ad: MaxAd): String {
        // A null network name falls back to the same "max-unknown" default used before any ad has
        // loaded.
        return TTPUtils.convertMaxMedName(ad.networkName ?: "max-unknown")
    }

    val adNetwork: String?
        get() = mAdNetwork

    val adSourceInstanceId: String?
        get() = "NA"

    val abTestVariantName: String
        get() {
            return "NA"
        }

    /**
     * Returns an empty list, never null, when no waterfall has been stored yet or it carries no
     * network responses; each entry pairs an adapter class name with its latency in milliseconds.
     */
    fun getAdapterResponseInfo(): List<Pair<String, Long>>? {
        val list = mutableListOf<Pair<String, Long>>()
        mMaxWaterfall?.let { waterfall ->
            waterfall.networkResponses?.let {
                for (resp in it) {
                    list.add(Pair(resp.mediatedNetwork.adapterClassName, resp.latencyMillis))
                }
            }
        }
        return list
    }

    fun getConsentData(): TTPConsentData {
        // Without privacy settings the consent data is built from an empty map rather than
        // failing.
        return TTPConsentData(mPrivacySettings?.privacyMap ?: HashMap())
    }

    val mediationGroupName: String?
        get() = "NA"

    val mediationAbTestName: String?
        get() = "NA"
}
