package com.privotec.adsmanager

import android.util.Log

import com.privotec.adsmanager.adtypeimpls.TTPAppOpenAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPBannerAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPInterstitialAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPRewardedAdImpl
import com.privotec.adsmanager.adtypeimpls.TTPRewardedInterstitialAdImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPForwardConsent
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPMediationProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRequestKeywords
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService

import org.json.JSONObject

/**
 * Each ad getter builds a new ad object per call, while the mediation provider and forward consent
 * are created once in init and the same instances are returned every time.
 */
class TTPAdsManagerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
        TTPAdsManager, TTPRequestKeywords, TTPService {

    companion object {
        /**
         * Matches the fallback network name used by the ad base class, so callers see one default.
         */
        const val DEFAULT_NETWORK = "max-unknown"
    }

    /**
     * Both are built from the service map passed to the constructor, so they share its services
     * with every ad object made later.
     */
    private var mMediationProvider: TTPMediationProvider
    private var mForwardConsent: TTPForwardConsent
    private var mServiceMap = serviceMap

    init {
        mMediationProvider = TTPMediationProviderImpl(serviceMap)
        mForwardConsent = TTPForwardConsentImpl(serviceMap)
    }

    override fun getServiceVersion(): String {
        return "none"
    }

    override fun canCacheWithoutInternet(): Boolean {
        return true
    }

    override fun getBannerAd(): TTPBannerAd? {
        return TTPBannerAdImpl(mServiceMap)
    }

    override fun getInterstitialAd(): TTPInterstitialAd? {
        return TTPInterstitialAdImpl(mServiceMap)
    }

    override fun getRewardedAd(): TTPRewardedAd? {
        return TTPRewardedAdImpl(mServiceMap)
    }

    override fun getMediationProvider(): TTPMediationProvider? {
        return mMediationProvider
    }

    override fun getForwardConsent(): TTPForwardConsent? {
        return mForwardConsent
    }

    override fun getAppOpenAd(): TTPAppOpenAd? {
        return TTPAppOpenAdImpl(mServiceMap)
    }

    override fun getRewardedInterstitialAd(): TTPRewardedAd? {
        return TTPRewardedInterstitialAdImpl(mServiceMap)
    }

    /**
     * Identifies this manager as the MAX mediation platform.
     */
    override fun getAdPlatform(): String {
        return "max"
    }

    override fun getDefaultNetworkName(): String? {
        return DEFAULT_NETWORK
    }

    // TTPRequestKeywords implementation
    override fun getKeywordsKeyValueList(): MutableList<String>? {
        return null
    }

    override fun setKeywordForRequest(keyword: String, value: String) {
        Log.d("TTPAdsManagerImpl", "setKeywordForRequest: Not implemented for this mediation provider")
    }

    override fun setCpmKeywordForRequest(cpm: Float) {
        Log.d("TTPAdsManagerImpl", "setCpmKeywordForRequest: Not implemented for this mediation provider")
    }

    override fun canShowWithoutInternet(): Boolean {
        return true
    }

    /**
     * Caching is not triggered on app resume or on show; only canCache and canShow without
     * internet are allowed.
     */
    override fun shouldCacheOnAppResume(): Boolean {
        return false
    }

    override fun shouldCacheOnShow(): Boolean {
        return false
    }
}
