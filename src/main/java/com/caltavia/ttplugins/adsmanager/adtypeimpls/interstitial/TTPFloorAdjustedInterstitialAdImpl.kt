/*
 * Loads an interstitial by walking a chain of ad unit keys that the coordinator hands out one at a
 * time, loading each through the base class with automatic retries off. Each decision opens a
 * request row in the collector, and processAdLoaded or processAdLoadFailed closes it with the
 * result. A failed load is kept in pendingFailure, and loadAd runs again with the saved callback.
 * The failure therefore reaches the listener only once the next decision is known, marked as
 * exhausted when there is none.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Interstitial implementation that drives AppLovin Max through a floor-adjusted keyset waterfall.
 *
 * Each call to [loadAd] requests the next keyset from [coordinator] and loads the corresponding
 * Max interstitial unit. Failures fetch the next key automatically; the final exhaustion case
 * emits a sentinel row to the collector.
 */
class TTPFloorAdjustedInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator,
    interstitialAdsListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?,
) : TTPBaseInterstitialAd(
    serviceMap = serviceMap,
    interstitialListener = interstitialAdsListener,
    amazonExtras = amazonExtras,
) {

    companion object {
        private const val TAG = "TTPFloorAdjustedInterstitialAdImpl"
    }

    override val tag: String
        get() = TAG

    /**
     * Starts empty and is replaced on each decision, so both ad unit ids below point at the key
     * now loading.
     */
    private var currentKey: String = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Holds the row returned by trackAdRequest for the load in flight and is cleared after a
     * successful response.
     */
    private var currentRowId: Long? = null

    /**
     * Holds the failure of the previous key until the coordinator answers, because that answer
     * decides the isExhaustedInterstitial flag.
     */
    private var pendingFailure: PendingFailure? = null

    override fun getAdUnitId(): String = currentKey

    override val eventsAdUnitId: String get() = currentKey

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        Log.d(TAG, "loadAd")
        // Saved so processAdLoadFailed can call loadAd again with the same callback.
        currentLoadingCallback = onLoadingFinished

        // The flush runs first in the callback, so an earlier failure reaches the listener before
        // the next key's request or the exhaustion notice.
        coordinator.next { decision ->
            pendingFailure?.let { failure ->
                interstitialListener.onFailedToLoad(
                    ad = this,
                    error = failure.error,
                    eventsAdUnitId = failure.key,
                    isExhaustedInterstitial = decision == null,
                    calculatedCPM = failure.calculatedCpm,
                    adUnitCPM = failure.adUnitCpm ?: 0.0,
                )
                // Cleared so a later decision cannot report the same failure a second time.
                pendingFailure = null
            }

            if (decision == null) {
                // Sentinel: chain exhausted. Track a sentinel row, then report the ad as not ready.
                mAdNetwork = "max-unknown"
                Log.d(TAG, "loadAd: coordinator exhausted, tracking sentinel")
                collector.trackSentinelData(TTPAdType.INTERSTITIALS)
                interstitialListener.onAdIsNotReady(
                    message = "floor adjusted exhausted",
                    adNetwork = mAdNetwork,
                )
                onLoadingFinished(false)
                return@next
            }

            // A missing or empty adUnit ends loading with false, and no row is tracked and
            // currentKey is left unchanged. Any stashed failure has already been reported as not
            // exhausted.
            val key = decision.optString("adUnit").takeIf { it.isNotEmpty() } ?: run {
                Log.e(TAG, "loadAd: missing adUnit in decision, aborting")
                onLoadingFinished(false)
                return@next
            }
            // Only JSON numbers are accepted. For example, 1.5 becomes 1.5, while the string "1.5"
            // or a missing field becomes null.
            val calculatedCpm = (decision.opt("calculatedCPM") as? Number)?.toDouble()
            val adUnitCpm = (decision.opt("adUnitCPM") as? Number)?.toDouble()
            Log.d(TAG, "loadAd: key=$key, calculatedCPM=$calculatedCpm, adUnitCPM=$adUnitCpm")

            // Fields are set before the request row and the load, so the load, revenue and failure
            // callbacks report this key and its CPMs.
            currentKey = key
            loadedCalculatedCpm = calculatedCpm
            loadedAdUnitCpm = adUnitCpm
            currentRowId = collector.trackAdRequest(
                type = TTPAdType.INTERSTITIALS,
                calculatedCPM = calculatedCpm,
                adUnitCPM = adUnitCpm,
                eventsAdUnitId = key,
            )

            loadAdWithKey(
                key = key,
                disableAutoRetries = true,
                calculatedCpm = calculatedCpm,
                adUnitCpm = adUnitCpm,
            )
        }
    }

    /**
     * Reports the CPM pair of the decision that loaded, and ties ad-value tracking to isWaterfall
     * from the base class.
     */
    override fun notifyOnLoaded(ad: MaxAd) {
        interstitialListener.onLoaded(
            ad = this,
            revenue = ad.revenue,
            eventsAdUnitId = eventsAdUnitId,
            shouldTrackAsAdValuePaid = isWaterfall,
            calculatedCPM = loadedCalculatedCpm,
            adUnitCPM = loadedAdUnitCpm,
        )
    }

    override fun notifyOnILRD(ilrdData: TTPILRDData) {
        interstitialListener.onILRDDataReceived(
            ad = this,
            ilrdData = ilrdData,
            eventsAdUnitId = eventsAdUnitId,
            calculatedCPM = loadedCalculatedCpm,
            adUnitCPM = loadedAdUnitCpm,
        )
    }

    override fun processAdLoaded(ad: MaxAd) {
        Log.d(TAG, "processAdLoaded: adNetwork=${ad.networkName}, revenue=${ad.revenue}")
        super.processAdLoaded(ad)
        currentRowId?.let {
            // The super call runs first. The bid is revenue times 1000, so a revenue of 0.0025
            // gives a bid of 2.5.
            collector.trackAdResponse(
                rowId = it,
                didLoad = true,
                bid = ad.revenue * 1000,
                adNetwork = adNetwork,
            )
        }
        currentRowId = null
    }

    /**
     * Does not call the listener or the loading callback directly. It closes the row as not
     * loaded, stashes the failure and moves on to the next key; if no callback was saved, the
     * failure stays pending.
     */
    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        currentRowId?.let {
            collector.trackAdResponse(
                rowId = it,
                didLoad = false,
                bid = null,
                adNetwork = null,
            )
        }
        // Stash what the listener will need to report the failure once we have the next key
        // (or the exhaustion signal).
        pendingFailure = PendingFailure(
            key = currentKey,
            error = error.message,
            calculatedCpm = loadedCalculatedCpm,
            adUnitCpm = loadedAdUnitCpm,
        )

        // Immediately advance the waterfall. The adapter's onFailedToLoad carries
        // isExhaustedInterstitial=true only when the coordinator has no more keys.
        currentLoadingCallback?.let { loadAd(it) }
    }

    /** Payload the adapter will need once we've either advanced to the next key or exhausted. */
    private data class PendingFailure(
        val key: String,
        val error: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?,
    )
}
