/*
 * Entry point of the MAX ad integration: it hands out managers per ad type and reports fixed
 * platform capabilities and names. Every create call builds a new manager from the shared service
 * map and the listener it is given, so repeated calls yield separate instances that this class
 * does not track. The mediation provider and forward consent come from the same service map.
 * Keyword requests are not supported: the setters only log, and the list getter returns null.
 */
package com.caltavia.ttplugins.adsmanager

import android.util.Log

import com.caltavia.ttplugins.adsmanager.adtypeimpls.banner.TTPBannerManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRequestKeywords
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.caltavia.ttplugins.core.interfaces.internal.TTPService

import org.json.JSONObject

/**
 * The mediation provider and forward consent are created once in init and the same instances are
 * returned every time.
 */
class TTPAdsManagerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
        TTPAdsManager, TTPRequestKeywords, TTPService {

    companion object {
        /**
         * Matches the fallback network name that the base ad uses, so a default reported here
         * agrees with an ad whose network is unknown.
         */
        const val DEFAULT_NETWORK = "max-unknown"
    }

    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    /**
     * Kept so that each create call can pass the same service map to the new manager.
     */
    private var mServiceMap = serviceMap

    init {
        // Both are assigned before any getter can run, so getMediationProvider and
        // getForwardConsent never return null even though their return types allow it.
        mMediationProvider = TTPMediationProviderImpl(serviceMap)
        mForwardConsent = TTPForwardConsentImpl(serviceMap)
    }

    /**
     * Returns a fresh manager on each call; nothing here keeps or reuses earlier ones.
     */
    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager {
        return TTPRewardedVideoManagerImpl(mServiceMap, listener)
    }

    override fun createInterstitialManager(listener: TTPInterstitialAdListener): TTPInterstitialManager {
        return TTPInterstitialManagerImpl(mServiceMap, listener)
    }

    /**
     * Same pattern as the rewarded and interstitial managers: one new manager per call, bound to
     * the listener passed in.
     */
    override fun createBannerManager(listener: TTPBannerAdsListener): TTPBannerManager {
        return TTPBannerManagerImpl(mServiceMap, listener)
    }

    override fun getServiceVersion(): String {
        return "none"
    }

    /**
     * Reports that ads may be cached while offline; canShowWithoutInternet likewise allows showing
     * them.
     */
    override fun canCacheWithoutInternet(): Boolean {
        return true
    }

    override fun getMediationProvider(): TTPMediationProvider? {
        return mMediationProvider
    }

    override fun getForwardConsent(): TTPForwardConsent? {
        return mForwardConsent
    }

    override fun getAdPlatform(): String {
        return "max"
    }

    override fun getDefaultNetworkName(): String? {
        return DEFAULT_NETWORK
    }

    // TTPRequestKeywords implementation
    override fun getKeywordsKeyValueList(): MutableList<String>? {
        // Returns null rather than an empty list, so callers must treat null as meaning no
        // keywords.
        return null
    }

    /**
     * The keyword and value are dropped; only a debug line is logged.
     */
    override fun setKeywordForRequest(keyword: String, value: String) {
        Log.d("TTPAdsManagerImpl", "setKeywordForRequest: Not implemented for this mediation provider")
    }

    /**
     * The CPM value is dropped in the same way.
     */
    override fun setCpmKeywordForRequest(cpm: Float) {
        Log.d("TTPAdsManagerImpl", "setCpmKeywordForRequest: Not implemented for this mediation provider")
    }

    override fun canShowWithoutInternet(): Boolean {
        return true
    }

    /**
     * This and shouldCacheOnShow both return false, so neither app resume nor showing an ad
     * triggers caching from this provider.
     */
    override fun shouldCacheOnAppResume(): Boolean {
        return false
    }

    override fun shouldCacheOnShow(): Boolean {
        return false
    }
}
