/*
 * Drives one rewarded ad through a chain of ad units that the coordinator hands out one at a time
 * through its asynchronous next callback. Each decision gives a key and two optional CPMs. These
 * are kept as the current state and used by the request row, the load, the ILRD reports and any
 * failure report. A load failure closes its row as not loaded and parks the failure in
 * pendingFailure, then asks for the next decision. The failure is reported only once that decision
 * shows whether another unit follows, and a null decision ends the chain.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Rewarded ad that walks the ad units the [coordinator]'s algorithm picks until one fills, each
 * request and response a row of the [collector]'s history. An exhausted chain leaves a sentinel row,
 * is reported not ready, and starts again after the caching delay; after a close it starts again.
 */
class TTPFloorAdjustedRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener,
    private val collector: TTPAdHistoryCollector,
    private val coordinator: TTPFloorAdjustedCoordinator
) : TTPBaseRewardedAd(
    serviceMap,
    rewardedAdsListener,
    amazonExtras,
    adSpendListener
) {
    companion object {
        private const val TAG = "TTPFloorAdjustedRewardedAdImpl"
    }

    /**
     * Key of the unit being loaded or last loaded; it stays empty until the first decision
     * arrives, and it is what getAdUnitId reports.
     */
    private var currentKey: String = ""
    private var loadedCalculatedCpm: Double? = null
    private var loadedAdUnitCpm: Double? = null
    /**
     * Id of the history row opened for the request in flight; it is cleared once a response is
     * tracked, so the same row is never closed twice.
     */
    private var currentRowId: Long? = null
    /** A failed load, reported once the next decision tells whether it was the last one. */
    private var pendingFailure: PendingFailure? = null

    override fun startCaching() {
        coordinator.next { decision ->
            // The answer may come after the ad was disabled or killed.
            if (disabled || shouldBeKilled) return@next
            // The flag passed after the key says whether this failure ended the chain. A null
            // decision means no unit follows, so a failure on the last unit goes out with true and
            // earlier ones with false.
            pendingFailure?.let { failure ->
                rewardedAdsListener.onFailedToLoad(this, failure.error, failure.key, decision == null, isWaterfall,
                    failure.calculatedCpm, failure.adUnitCpm)
                pendingFailure = null
            }

            // Exhaustion reports not ready and a finished load of false, then restarts the whole
            // chain after the base's caching delay.
            if (decision == null) {
                mAdNetwork = "max-unknown"
                Log.d(TAG, "startCaching: coordinator exhausted, tracking sentinel")
                collector.trackSentinelData(TTPAdType.REWARDED_ADS)
                rewardedAdsListener.onAdIsNotReady("floor adjusted exhausted", mAdNetwork)
                adSpendListener?.onAdLoadFinished(false)
                cacheAdWithDelay { startCaching() }
                return@next
            }

            // A decision without a non-empty adUnit ends this round: no request row is opened and
            // no new call to startCaching is made from here.
            val key = decision.optString("adUnit").takeIf { it.isNotEmpty() } ?: run {
                Log.e(TAG, "startCaching: missing adUnit in decision, aborting")
                adSpendListener?.onAdLoadFinished(false)
                return@next
            }
            currentKey = key
            // The CPMs are taken only when numeric, so a missing or string value leaves them null;
            // they feed every report made for this unit.
            loadedCalculatedCpm = (decision.opt("calculatedCPM") as? Number)?.toDouble()
            loadedAdUnitCpm = (decision.opt("adUnitCPM") as? Number)?.toDouble()
            Log.d(TAG, "startCaching: key=$key, calculatedCPM=$loadedCalculatedCpm, adUnitCPM=$loadedAdUnitCpm")
            // The row is opened before the load starts, so that processAdLoaded or
            // processAdLoadFailed can close it by id.
            currentRowId = collector.trackAdRequest(TTPAdType.REWARDED_ADS, loadedCalculatedCpm, loadedAdUnitCpm, key)
            loadAdWithKey(key, true, loadedCalculatedCpm, loadedAdUnitCpm)
        }
    }

    override fun notifyOnLoaded(ad: MaxAd) {
        rewardedAdsListener.onLoaded(this, ad.revenue, currentKey, isWaterfall, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override fun notifyOnILRD(ilrdData: TTPILRDData) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, currentKey, loadedCalculatedCpm, loadedAdUnitCpm)
    }

    override fun processAdLoaded(ad: MaxAd) {
        super.processAdLoaded(ad)
        // The bid is the revenue times 1000; for example, a revenue of 0.002 is logged as a bid of
        // 2.
        currentRowId?.let { collector.trackAdResponse(it, didLoad = true, bid = ad.revenue * 1000, adNetwork = adNetwork) }
        currentRowId = null
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        currentRowId?.let { collector.trackAdResponse(it, didLoad = false) }
        currentRowId = null
        // Captures this unit's key and CPMs now, because the next decision overwrites them before
        // the failure is reported.
        pendingFailure = PendingFailure(currentKey, error.message, loadedCalculatedCpm, loadedAdUnitCpm)
        // Asks for the next unit at once, with no delay, so the chain moves straight on.
        startCaching()
    }

    override fun onAdClosed() {
        startCaching()
    }

    override fun getAdUnitId(): String = currentKey

    override val tag: String get() = TAG

    private data class PendingFailure(
        val key: String,
        val error: String,
        val calculatedCpm: Double?,
        val adUnitCpm: Double?,
    )
}
