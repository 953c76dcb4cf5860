/*
 * Rewarded unit that asks the coordinator for a floor CPM before every load. With a floor, it
 * opens a collector row and loads at that floor with MAX auto-retries off. With null, it tracks a
 * sentinel row and loads at floor 0 after a delay. jsReturnedNull decides which of these two paths
 * a load failure re-enters, and each response closes the open row.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import kotlin.Pair

/**
 * Dynamic mode rewarded ad unit with floor-adjusted CPM from JavaScript.
 * Fetches floor CPM on each caching cycle via [TTPDynamicModeCoordinator.getFloorForAdUnit].
 *
 * When JS returns null, this unit tracks a sentinel row via
 * [TTPAdHistoryCollector.trackSentinelData] and then loads an unrestricted (floor=0)
 * request after a delay, retrying the same way on failure.
 */
class TTPDynamicRewardedFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    key: String,
    amazonExtras: Pair<String, *>?,
    collector: TTPAdHistoryCollector?,
    private val coordinator: TTPDynamicModeCoordinator,
    unitDelegate: TTPDynamicRewardedAdUnitDelegate
) : TTPDynamicRewardedAdUnit(serviceMap, rewardedAdsListener, key, amazonExtras, collector, unitDelegate) {

    companion object {
        private const val TAG = "TTPDynamicRewardedFloorUnit"
    }

    /**
     * Remembers whether the last floor answer was null, so processAdLoadFailed retries a
     * zero-floor load instead of asking the coordinator again.
     */
    private var jsReturnedNull: Boolean = false

    override fun startCaching() {
        Log.d(TAG, "startCaching: requesting floor for key=$unitKey")
        // The answer may arrive after disable or killObject, in which case the callback returns
        // without loading.
        coordinator.getFloorForAdUnit(unitKey) { floorCpm ->
            if (disabled || shouldBeKilled) return@getFloorForAdUnit

            // For a null floor no regular row is opened here; the sentinel is tracked, and
            // loadWithZeroFloor opens its own row once the delay passes.
            if (floorCpm == null) {
                Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$unitKey")
                jsReturnedNull = true
                collector?.trackSentinelData(TTPAdType.REWARDED_ADS, adUnitId = unitKey)
                cacheAdWithDelay { loadWithZeroFloor() }
                return@getFloorForAdUnit
            }

            jsReturnedNull = false
            adUnitCpm = floorCpm
            Log.d(TAG, "startCaching: floor=$floorCpm key=$unitKey")
            // The row id is kept so that processAdLoaded or processAdLoadFailed records the
            // outcome against this request.
            currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, calculatedCPM = null, adUnitCPM = floorCpm, eventsAdUnitId = unitKey)
            // With auto-retries off, every retry goes back through this class and fetches a fresh
            // floor.
            loadAdWithKey(unitKey, disableAutoRetries = true, adUnitCpm = floorCpm, floorCpm = floorCpm)
        }
    }

    private fun loadWithZeroFloor() {
        // Checked again because the delay may end after the unit was disabled or killed.
        if (disabled || shouldBeKilled) return
        Log.d(TAG, "loadWithZeroFloor: key=$unitKey")
        currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, calculatedCPM = null, adUnitCPM = 0.0, eventsAdUnitId = unitKey)
        loadAdWithKey(unitKey, disableAutoRetries = true, adUnitCpm = 0.0, floorCpm = 0.0)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(rowId, didLoad = false)
        }
        // Cleared so that a later success is not recorded against the failed row.
        currentRowId = null

        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)

        // For example, JS returned null and the zero-floor load fails, so another zero-floor load
        // is queued after the delay. The coordinator is asked again only when a hide or a display
        // failure calls startCaching.
        if (jsReturnedNull) {
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            // With a floor, a failure goes straight back to the coordinator without
            // cacheAdWithDelay, so the next try uses a newly fetched floor.
            startCaching()
        }
    }

    override val tag: String
        get() = TAG
}
