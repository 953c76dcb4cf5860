/*
 * Wraps an app-open ad obtained from the ads manager so the plugin can load and show it, and
 * routes every ad callback to analytics and to one optional listener. setListener stores the
 * listener, loadAd fetches a new ad object, attaches callbacks, records the request and starts
 * loading, and show displays whatever ad the last loadAd fetched. Callbacks read mAppOpenListener
 * when they fire, so a listener set after loadAd still receives them. Until loadAd runs,
 * mAppOpenAd is null and the getters fall back to defaults.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import org.json.JSONObject

class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap, private val mAdProvider: TTPAdProviderInternal) :
    TTPAppOpenProvider {
    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }

    private val mAdType : TTPAdType = TTPAdType.APP_OPEN
    private val mImpressionHandler =
        TTPImpressionHandler(serviceMap = serviceMap, adType = mAdType)
    /**
     * Captured once at construction; loadAd and show both use this activity, since nothing here
     * reassigns it.
     */
    private var mActivity: Activity = (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).getActivity()
    private var mAdsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    private var mAppOpenListener: TTPAppOpenListener? = null
    private var mAppOpenAd: TTPAppOpenAd? = null

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mAppOpenAd?.getAdNetwork())
    }

    override fun getAdNetwork(): String {
        // Falls back to the manager's default network name when no ad has been fetched yet or the
        // manager returned null.
        return mAppOpenAd?.getAdNetwork() ?: mAdsManager.getDefaultNetworkName()
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mAppOpenAd)
    }

    override fun loaded(): Boolean {
        // Reports false until loadAd has stored an ad.
        return mAppOpenAd?.isLoaded() ?: false
    }

    override fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean) {
        Log.d(TAG, "loadAd::key=" + key)
        // Each call replaces the held ad, so loaded and show then refer to the newest one; if this
        // is null, only the request event below is sent.
        mAppOpenAd = mAdsManager.getAppOpenAd()
        mAppOpenAd?.setAdListener(object : TTPInterstitialAdListener {
            override fun onLoaded(ad: TTPAd, revenue: Double?) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                mAdProvider.sendAdLoadedInfo(mAdType, ad.getAdapterResponseInfo())
                // getAdNetwork reads the provider's current ad at callback time rather than the ad
                // passed in.
                mAdProvider.sendAdReadyEvent(true ,getAdNetwork(), mAdType, ad, revenue)
                mAppOpenListener?.onAdLoaded(ad.getAdNetwork())
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
                mAdProvider.sendAdLoadedInfo(mAdType, ad.getAdapterResponseInfo())
                mAdProvider.sendAdReadyEvent(false, getAdNetwork(), mAdType, ad, null, errorMessage)
                mAppOpenListener?.onAdFailedToLoad(ad.getAdNetwork(),errorMessage)
            }

            override fun onImpression(ad: TTPAd) {
                mAppOpenListener?.onAdImpression(ad.getAdNetwork())
            }

            override fun onClick(ad: TTPAd) {
                mAppOpenListener?.onAdClicked(ad.getAdNetwork())
            }

            override fun onShown(ad: TTPAd) {
                mAppOpenListener?.onAdShown(ad.getAdNetwork())
            }

            override fun onClosed(ad: TTPAd) {
                mAppOpenListener?.onAdClosed(ad.getAdNetwork())
            }

            // No ad is passed here, so the failure event uses the fixed APP_OPEN type.
            override fun onShowFailed(errorMessage: String?) {
                mImpressionHandler.sendAdShowFailedEvent(TTPAdType.APP_OPEN, errorMessage)
                mAppOpenListener?.onAdFailedToShow(errorMessage)
            }

            // ILRD data is first recorded as an impression, then converted into Unity parameters
            // for the listener.
            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
                mImpressionHandler.handleImpression(ad, ilrdData)
                mAppOpenListener?.onILRD(
                    mImpressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork())
                )
            }

            // Both revenue callbacks are ignored, so revenue reaches this provider only through
            // onLoaded and onILRDDataReceived.
            override fun onAdRevenueReceived(revenue: Double) {
            }

            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
            }
        })

        // Sent after the callbacks are attached and before loading begins, so the request is
        // recorded ahead of any load result.
        mAdProvider.sendAdRequestEvent(mAdType)
        mAppOpenAd?.loadAd(mActivity, key)
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

    override fun shouldWaitForMediationInit(): Boolean {
        // The answer comes entirely from the mediation provider.
        return mAdsManager.getMediationProvider().appOpenShouldWaitForMedInit()
    }

    override fun show() {
        // Does nothing if loadAd has not yet stored an ad.
        mAppOpenAd?.show(mActivity)
    }
}
