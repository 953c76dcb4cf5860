package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Interstitial unit that loads its key without a floor and without collector tracking.
 *
 * Load flow:
 *  1. [startCaching] loads the ad via [loadAdWithKey].
 *  2. On fill -> [processAdLoaded] -> unitDelegate.onUnitLoaded.
 *  3. On fail -> [processAdLoadFailed] -> unitDelegate.onUnitFailedToLoad + retry after delay.
 */
class TTPDynamicInterstitialNoFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    unitDelegate: TTPDynamicInterstitialAdUnitDelegate,
) : TTPDynamicInterstitialAdUnit(serviceMap, interstitialListener, key, amazonExtras, null, unitDelegate) {

    override fun startCaching() {
        Log.d(TAG, "startCaching key=$unitKey")
        // No floor is passed and nothing is sent to the collector, since this unit is built with a
        // null collector.
        loadAdWithKey(unitKey, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // Every failure backs off through the shared counter: 2s, 4s, 8s, and so on up to 64s. A
        // fill resets the counter to zero.
        cacheAdWithDelay { startCaching() }
    }

    override val tag: String get() = TAG

    companion object { private const val TAG = "TTPDynamicInterstitialNoFloorUnit" }
}
