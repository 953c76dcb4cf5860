/*
 * Rewarded ad bound to the one key given at construction. Every load, every reload after a close
 * and every retry uses that key, and it is also the reported ad unit id.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Caches one ad unit key. A failed load is tried again after a growing wait; after a close the key
 * is cached again.
 */
class TTPRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener
) : TTPBaseRewardedAd(
    serviceMap,
    rewardedAdsListener,
    amazonExtras,
    adSpendListener
) {
    companion object {
        private const val TAG = "TTPRewardedAdImpl"
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: key=$key")
        loadAdWithKey(key, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        // After a failure the network is unknown, and that same value goes into the not-ready
        // report.
        mAdNetwork = "max-unknown"
        // Passes true after the key, because with a single key every failure is the final one.
        rewardedAdsListener.onFailedToLoad(this, error.getMessage(), getAdUnitId(), true, isWaterfall)
        rewardedAdsListener.onAdIsNotReady(error.getMessage(), mAdNetwork)
        // Reports the failure so the manager can apply a pending mode right away.
        adSpendListener?.onAdLoadFinished(false)
        cacheAdWithDelay {
            startCaching()
        }
    }

    override fun onAdClosed() {
        startCaching()
    }

    override fun getAdUnitId(): String {
        return key
    }

    override val tag: String get() {
        return TAG
    }
}
