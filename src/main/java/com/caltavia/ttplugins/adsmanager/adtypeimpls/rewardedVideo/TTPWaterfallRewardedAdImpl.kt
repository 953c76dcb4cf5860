/*
 * Loads a rewarded ad by trying its ad unit keys in waterfall order and moving to the next key
 * after each load failure. When every key has failed, it reports a final failure, tells the spend
 * listener, and restarts from the first key after a delay. Closing an ad also restarts from the
 * first key. getAdUnitId reports the key being loaded at the moment, and the two start times feed
 * the per-key and total load-time logs.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: MutableList<String>,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener
) : TTPBaseRewardedAd(
    serviceMap,
    rewardedAdsListener,
    amazonExtras,
    adSpendListener
) {

    override var isWaterfall = true

    private var initialLoadStartTime: Long = 0
    private var loadStartTime: Long = 0
    /**
     * Working copy consumed from the front; it is rebuilt from waterfall on each restart, so
     * changeWaterfall only affects the next restart.
     */
    private var iteratingWaterfallArray: MutableList<String> = ArrayList()
    /**
     * Key currently being loaded; it stays empty until the first start.
     */
    private var cachingKey = ""
    companion object {
        private const val TAG = "TTPWaterfallRewardedAdImpl"
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        startCachingFromBeginning()
    }

    private fun startCachingFromBeginning() {
        Log.d(TAG, "loadAd: start of the rewardedAdWaterfall count=${waterfall.size}")
        // No retry is scheduled here, so an empty waterfall stops caching until startCaching or
        // onAdClosed runs again.
        if (waterfall.isEmpty()) {
            Log.d(TAG, "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            return
        }
        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        iteratingWaterfallArray = ArrayList(waterfall)
        // For waterfall [a, b, c], this loads a and leaves [b, c] to try next.
        cachingKey = iteratingWaterfallArray.removeAt(0)
        loadAdWithKey(getAdUnitId(), true)
    }



    override fun processAdLoaded(ad: MaxAd) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(tag, "onAdLoaded from key = ${getAdUnitId()} and loading time of $loadingTimeInSeconds seconds")
        Log.d(tag, "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalLoadingTimeInSeconds seconds")
        super.processAdLoaded(ad)
    }

    override fun processAdLoadFailed(error: MaxError) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(loadStartTime)
        Log.d(tag, "onAdFailedToLoad from key = ${getAdUnitId()} and loading time of $loadingTimeInSeconds seconds")
        Log.d(tag, "onAdFailedToLoad rewardedAdsWaterfall count = ${iteratingWaterfallArray.size}")
        // Continuing the example: if a fails, b is loaded next; if c then fails, the list is empty
        // and this is the final failure.
        if (iteratingWaterfallArray.isEmpty()) {
            mAdNetwork = "max-unknown"
            // The true flag marks this as the waterfall's final failure, and the network is
            // reported as "max-unknown".
            rewardedAdsListener.onFailedToLoad(this, error.getMessage(), getAdUnitId(), true, isWaterfall)
            rewardedAdsListener.onAdIsNotReady(error.getMessage(), mAdNetwork)

            adSpendListener?.onAdLoadFinished(false)

            // Whole waterfall failed: retry from the first key after a delay
            cacheAdWithDelay {
                startCachingFromBeginning()
            }
        } else {
            rewardedAdsListener.onFailedToLoad(this, error.getMessage(), getAdUnitId(), false, isWaterfall)
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(getAdUnitId(), true)
        }
    }

    override fun onAdClosed() {
        startCachingFromBeginning()
    }

    override fun getAdUnitId(): String {
        return cachingKey
    }

    /**
     * Replaces the contents of the held list in place; the manager passes a copy, so the mode's
     * own list is untouched.
     */
    fun changeWaterfall(newWaterfall: List<String>) {
        waterfall.clear()
        waterfall.addAll(newWaterfall)
    }

    override val tag: String get() {
        return TAG
    }
}
