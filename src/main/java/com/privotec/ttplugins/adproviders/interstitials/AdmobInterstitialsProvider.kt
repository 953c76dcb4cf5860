/*
 * Adapts an interstitial ad from the shared ads manager to the provider interface, turning the
 * ad's callbacks into analytics events and calls on the registered listener. The constructor takes
 * the activity, the ads manager and a new impression handler from the service map. loadAd then
 * creates a fresh ad, attaches a listener and starts the load, and show displays whatever ad is
 * current. The current ad is the main state that load, close and the query methods share. Revenue
 * data goes to the impression handler and, for interstitials, into the CPM keyword sent with later
 * requests.
 */
package com.privotec.ttplugins.adproviders.interstitials

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import org.json.JSONObject

open class AdmobInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val mAdProvider: TTPAdProviderInternal
) : TTPInterstitialsProvider {

    protected var mActivity: Activity
    protected var mInterstitialsListener: TTPInterstitialsListener? = null
    protected var mInterstitialAd: TTPInterstitialAd? = null
    protected var mImpressionHandler: TTPImpressionHandler
    protected var mAdsManager: TTPAdsManager
    /**
     * Passed with every request, ready and load-info event, and checked before the CPM keyword is
     * set, so a subclass that assigns another type skips that keyword step.
     */
    protected var mAdType: TTPAdType = TTPAdType.INTERSTITIALS

    override fun loaded(): Boolean {
        return mInterstitialAd?.isLoaded() == true
    }

    override fun canShowWithoutInternetConnection(): Boolean {
        // Only these two adapter names depend on a live connection; any other network, and the
        // case with no ad at all, reports true.
        return if (mInterstitialAd?.adNetwork == "admob-adcolony" || mInterstitialAd?.adNetwork == "admob-ironsource") {
            TTPUtils.isNetworkAvailable(mActivity)
        } else {
            true
        }
    }

    override fun setListener(interstitialsListener: TTPInterstitialsListener?) {
        mInterstitialsListener = interstitialsListener
    }

    override fun loadAd(key: String) {
        // Each load replaces the current ad, so callbacks from an earlier ad can still fire; its
        // close leaves the newer ad in place.
        mInterstitialAd = createAd()
        // Captured so that onClosed can tell whether the current ad is still the one this listener
        // was attached to.
        val loadingAd = mInterstitialAd
        mInterstitialAd?.setAdListener(object : TTPInterstitialAdListener {
            override fun onLoaded(ad: TTPAd, revenue: Double?) {
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                // The load-info event is sent before the ready event, and both are sent before the
                // listener is told, in both the success and failure paths.
                mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, ad, revenue)
                mInterstitialsListener?.onAdLoaded(ad.adNetwork)
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(TAG, "onAdFailedToLoad:$errorMessage")
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, ad, null, errorMessage)
                mInterstitialsListener?.onAdFailedToLoad(errorMessage, ad.adNetwork)
            }

            override fun onShown(ad: TTPAd) {
                Log.d(TAG, "onAdShowedFullScreenContent")
                mInterstitialsListener?.onAdShown(ad.adNetwork)
            }

            override fun onShowFailed(errorMessage: String?) {
                Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
                // The failure is reported through the impression handler rather than the ad
                // provider, and no ad object is available here.
                mImpressionHandler.sendAdShowFailedEvent(mAdType, errorMessage)
                mInterstitialsListener?.onAdFailedToShow(errorMessage)
            }

            override fun onClosed(ad: TTPAd) {
                Log.d(TAG, "onAdDismissedFullScreenContent")
                // Dropping the ad on close makes loaded() false and getAdNetwork() fall back to
                // the default network until loadAd runs again; an ad loaded since is kept.
                if (mInterstitialAd === loadingAd) mInterstitialAd = null
                mInterstitialsListener?.onAdClosed(ad.adNetwork)
            }

            override fun onClick(ad: TTPAd) {
                Log.d(TAG, "onAdClicked")
                mInterstitialsListener?.onAdClicked(ad.adNetwork)
            }

            override fun onImpression(ad: TTPAd) {
                Log.d(TAG, "onAdImpression")
                mInterstitialsListener?.onAdImpression(ad.adNetwork)
            }

            override fun onAdRevenueReceived(revenue: Double) {
                Log.d(TAG, "onAdRevenueReceived:$revenue")
                mInterstitialsListener?.onAdRevenueReceived(revenue)
            }

            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
                // The listener reads mInterstitialsListener when each callback fires, so
                // setListener takes effect even for an ad that is already loading.
                mInterstitialsListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
            }

            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(
                    TAG,
                    "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue
                )
                if (mAdType == TTPAdType.INTERSTITIALS) {
                    // The per-impression revenue is scaled to a per-thousand value; for example, a
                    // revenue of 0.0015 becomes a keyword value of 1.5.
                    mAdsManager.setCpmKeywordForRequest(ilrdData.revenue * 1000)
                }
                mImpressionHandler.handleImpression(ad, ilrdData)
            }
        })

        // The request event is sent even when createAd returned null, in which case the safe calls
        // make the load itself do nothing.
        mAdProvider.sendAdRequestEvent(mAdType)
        // The listener is attached before the load starts, so no early callback can arrive without
        // it.
        mInterstitialAd?.loadAd(key)
    }

    override fun show(location: String) {
        // The location is stored before showing, so the impression events raised during the show
        // can carry it.
        mImpressionHandler.setLocation(location)
        mInterstitialAd?.show(mActivity)
    }

    override fun getAdNetwork(): String {
        // With no current ad, for example after a close, the manager's default network name is
        // returned.
        return mInterstitialAd?.adNetwork ?: mAdsManager.defaultNetworkName
    }

    override fun getAdShowEventParameters(): JSONObject? {
        return mImpressionHandler.getAdShowEventParameters(mInterstitialAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject? {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(
            null, mInterstitialAd?.adNetwork
        )
    }

    /**
     * Override point for subclasses that supply a different ad; it is called once at the start of
     * each loadAd.
     */
    open fun createAd(): TTPInterstitialAd? {
        return mAdsManager.interstitialAd
    }

    /**
     * The casts throw if either service is missing or of another type, so the service map must
     * hold both before this provider is built.
     */
    init {
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        mActivity = (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).activity
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    }

    companion object {
        private const val TAG = "AdmobInterstitialsProvider"
    }
}
