/*
 * Loads and shows a rewarded ad through AppLovin MAX, asking Amazon for a bid first on the first
 * load and passing Amazon's result to MAX as a local extra parameter. loadAd chooses the path.
 * loadAmazonAd falls back to loadMaxAd when no Amazon slot id is configured. loadMaxAd gets the
 * MaxRewardedAd for the key, attaches the shared callbacks and starts the load. Load, show, click,
 * close and revenue events go to the listener given to setAdListener. The reward goes to the
 * listener passed to show, so show must run before MAX reports the reward.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

import org.json.JSONObject

class TTPRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPRewardedAd {
    private var mRewardedAd: MaxRewardedAd? = null
    var mRewardedAdListener: TTPRewardedAdsListener? = null
    var mInterstitialAdListener: TTPInterstitialAdListener? = null
    private val amazonRewardedVideoSlotIdKey = "amazonRewardedVideoSlotId"
    /**
     * Starts as "max" and is replaced in onAdDisplayed by the name of the network that displayed,
     * so maxNetworkName() reports "max" until the first display.
     */
    private var maxNetworkName = "max"

    override fun maxAdFormat(): String {
        return MaxAdFormat.REWARDED.label
    }

    override fun maxAdUnitId(): String? {
        return mRewardedAd?.adUnitId
    }

    override fun maxNetworkName(): String {
        return maxNetworkName
    }

    private val additionalConfig: JSONObject = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
    private val globalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")

    private fun loadAmazonAd(key: String) {
        // A missing key gives the empty default, which skips Amazon and loads straight from MAX.
        val amazonRvAdUnitId = additionalConfig.optString(amazonRewardedVideoSlotIdKey, "")
        if (amazonRvAdUnitId.isNotEmpty()) {
            Log.d("TTPInterstitialAdImpl", "loadAmazonAd RvAdUnitId = $amazonRvAdUnitId")
            val ttpAmazonFullScreenAdLoader = TTPAmazonFullScreenAdLoader(amazonRvAdUnitId, globalConfig, consentData)
            ttpAmazonFullScreenAdLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    Log.d(TAG, "loadAmazonAd:loadAmazonAd:onFailure error = $adError")
                    // A failed Amazon response still goes to MAX as a local extra, under the error
                    // key, so the MAX load always runs whether or not Amazon returned a bid.
                    loadMaxAd(key, "amazon_ad_error" to adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    Log.d(TAG, "loadAmazonAd:loadAmazonAd:onSuccess")
                    loadMaxAd(key, "amazon_ad_response" to dtbAdResponse)
                }

            })
        } else {
            // With no Amazon slot, MAX loads without any local extra.
            loadMaxAd(key, null)
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
        }
    }

    private fun loadMaxAd(key: String, extras: Pair<String, Any>?) {
        Log.d(TAG, "loadMaxAd:key=$key")
        // The listener, revenue listener and any extra are set again on every load before loadAd,
        // so the instance MAX returns for this key reports to this object.
        mRewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        mRewardedAd?.setListener(mMaxRewardedAdListener)
        mRewardedAd?.setRevenueListener(maxAdRevenueListener)
        if (extras != null) {
            mRewardedAd?.setLocalExtraParameter(extras.first, extras.second)
        }
        mRewardedAd?.loadAd()
    }

    //TTPRewardedAd interface implementation
    override fun isLoaded(): Boolean {
        // Returns false both before any load has started (no instance yet) and while MAX is not
        // ready.
        return mRewardedAd?.isReady ?: false
    }

    // Only the first load asks Amazon for a bid before loading through MAX
    override fun loadAd(key: String) {
        // The flag is cleared as soon as the Amazon request starts, so later loads go to MAX only,
        // even if that Amazon request failed.
        if (isFirstLoad) {
            loadAmazonAd(key)
            isFirstLoad = false
        } else {
            loadMaxAd(key, null)
        }
    }

    override fun show(activity: Activity?) {
    }

    override fun show(activity: Activity, listener: TTPRewardedAdsListener) {
        // The listener is stored before showAd so that onUserRewarded has a target; each show
        // replaces the previous one. If no load has run, the instance is null and nothing is
        // shown.
        mRewardedAdListener = listener
        mRewardedAd?.showAd()
    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    /**
     * Paid-revenue events are forwarded with impression-level data built by createILRDData, to the
     * listener from setAdListener, not the reward listener.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        mInterstitialAdListener?.onAdRevenuePaid(this, ilrdData)
    }

    private var mMaxRewardedAdListener: MaxRewardedAdListener = object : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            // The network recorded at load time is the one later reported with the reward in
            // onUserRewarded.
            mAdNetwork = extractAdNetwork(ad)
            mMaxWaterfall = ad.waterfall
            mInterstitialAdListener?.onLoaded(this@TTPRewardedAdImpl, ad.revenue)
            // The same revenue value goes both to onLoaded and to onAdRevenueReceived.
            mInterstitialAdListener?.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // A failed load replaces the network from any earlier successful load, so a later
            // reward is not credited to a stale network.
            mAdNetwork = "max-unknown"
            mInterstitialAdListener?.onFailedToLoad(this@TTPRewardedAdImpl, error.message)
        }

        override fun onAdClicked(ad: MaxAd) {
            mInterstitialAdListener?.onClick(this@TTPRewardedAdImpl)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            // This value is what maxNetworkName() returns from now on.
            maxNetworkName = ad.networkName
            mInterstitialAdListener?.onILRDDataReceived(this@TTPRewardedAdImpl, ilrdData)
            mInterstitialAdListener?.onShown(this@TTPRewardedAdImpl)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            mInterstitialAdListener?.onShowFailed(error.message)
        }

        override fun onAdHidden(ad: MaxAd) {
            mInterstitialAdListener?.onClosed(this@TTPRewardedAdImpl)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            // Amount and label come from MAX's reward and are paired with the network captured in
            // onAdLoaded.
            val rewardCount = reward.amount
            val rewardName = reward.label
            mRewardedAdListener?.onUserEarnedReward(rewardCount, rewardName, mAdNetwork)
        }

        // These callbacks forward nothing; playback start and completion are not reported to
        // either listener.
        @Deprecated("Deprecated in Max SDK")
        override fun onRewardedVideoStarted(ad: MaxAd) {
            //deprecated
        }

        @Deprecated("Deprecated in Max SDK")
        override fun onRewardedVideoCompleted(ad: MaxAd) {
            //deprecated
        }

    }

    companion object {
        const val TAG = "TTPRewardedAdImpl"
    }
}
