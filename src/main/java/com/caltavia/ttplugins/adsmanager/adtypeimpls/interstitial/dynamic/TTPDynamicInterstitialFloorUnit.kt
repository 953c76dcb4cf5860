package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Interstitial unit that loads at a floor supplied by the coordinator.
 *
 * Load flow:
 *  1. [startCaching] requests a floor for [unitKey] from the coordinator.
 *  2. On a floor -> records the request with the collector and loads via [loadAdWithKey] at that floor.
 *  3. On `null` -> records a sentinel to the collector and, after [cacheAdWithDelay], loads at floor `0`.
 *  4. On fill -> [processAdLoaded] -> [unitDelegate] is notified.
 *  5. On fail -> [processAdLoadFailed] reports to the collector and [unitDelegate], then retries:
 *     a delayed zero-floor load if the last floor was `null`, otherwise a new [startCaching].
 */
class TTPDynamicInterstitialFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    key: String,
    amazonExtras: Pair<String, Any>?,
    collector: TTPAdHistoryCollector?,
    private val coordinator: TTPDynamicModeCoordinator,
    unitDelegate: TTPDynamicInterstitialAdUnitDelegate,
) : TTPDynamicInterstitialAdUnit(serviceMap, interstitialListener, key, amazonExtras, collector, unitDelegate) {

    /**
     * Chooses the retry path after a failure: when true, retries go to a delayed zero-floor load
     * instead of asking for a new floor.
     */
    private var jsReturnedNull: Boolean = false

    override fun startCaching() {
        Log.d(TAG, "startCaching: requesting floor for key=$unitKey")
        coordinator.getFloorForAdUnit(unitKey) { jsFloor ->
            if (disabled) return@getFloorForAdUnit
            if (jsFloor == null) {
                // No floor: track a sentinel and retry at floor 0 after a delay.
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$unitKey")
                jsReturnedNull = true
                collector?.trackSentinelData(TTPAdType.INTERSTITIALS, unitKey)
                // The wait comes from the shared backoff counter, so repeated null floors space
                // out the zero-floor loads.
                cacheAdWithDelay { loadWithZeroFloor() }
                return@getFloorForAdUnit
            }
            adUnitCpm = jsFloor
            jsReturnedNull = false
            Log.d(TAG, "startCaching: floor=$jsFloor key=$unitKey")
            // The row must exist before the load, so that the response in processAdLoaded or
            // processAdLoadFailed can be matched to it.
            currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, jsFloor, unitKey)
            loadAdWithKey(unitKey, true, null, jsFloor, jsFloor)
        }
    }

    /** Retry path when the floor request previously returned null — same key, floor 0. */
    private fun loadWithZeroFloor() {
        // Checked again because disable() may have run between scheduling and this call.
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$unitKey")
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, null, 0.0, unitKey)
        loadAdWithKey(unitKey, true, null, 0.0, 0.0)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        // Report the failed response for the pending collector row.
        currentRowId?.let { id -> collector?.trackAdResponse(id, false, null, null) }
        currentRowId = null

        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // A failure after a real floor asks for a new floor at once, with no delay, while the
        // null-floor path backs off.
        if (jsReturnedNull) cacheAdWithDelay { loadWithZeroFloor() } else startCaching()
    }

    override val tag: String get() = TAG

    companion object { private const val TAG = "TTPDynamicInterstitialFloorUnit" }
}
