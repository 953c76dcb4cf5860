package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import kotlin.math.pow

/**
 * Abstract base for a single dynamic interstitial ad unit.
 *
 * Loads are driven through [startCaching]; load, display, click, hide and revenue events
 * are forwarded to [unitDelegate]. Failed loads are retried by subclasses through
 * [cacheAdWithDelay].
 *
 * Subclasses:
 *  - [TTPDynamicInterstitialNoFloorUnit] — loads without a floor.
 *  - [TTPDynamicInterstitialFloorUnit] — requests a floor from the coordinator first, then loads at that floor.
 */
abstract class TTPDynamicInterstitialAdUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    val unitKey: String,
    amazonExtras: Pair<String, Any>?,
    var collector: TTPAdHistoryCollector? = null,
    var unitDelegate: TTPDynamicInterstitialAdUnitDelegate?,
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {

    override fun getAdUnitId(): String = unitKey

    /** Always the raw [unitKey] (plugin's configured ad unit id). */
    override val eventsAdUnitId: String get() = unitKey

    /**
     * Row opened by the collector for the load in flight; null when no load is being tracked.
     */
    var currentRowId: Long? = null
    var adUnitCpm: Double? = null
    /** Revenue reported by [com.applovin.mediation.MaxAd.getRevenue] for the loaded ad; NaN until a load. */
    var loadedRevenue: Double = Double.NaN

    /**
     * Once set, the floor callbacks, queued retries and zero-floor loads all return without
     * loading.
     */
    var disabled: Boolean = false

    private val handler = Handler(Looper.getMainLooper())
    private var retryRunnable: Runnable? = null
    private var cachingRetryAttempt = 0

    /**
     * Starts (or restarts) the load flow. Subclasses implement the variant (Floor vs NoFloor).
     */
    abstract fun startCaching()

    /**
     * Not supported for dynamic units; loads go through [startCaching].
     */
    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        // Dynamic units must load through startCaching() so that retries and collector rows stay
        // in step.
        throw IllegalStateException(
            "loadAd(onLoadingFinished) is not supported for dynamic units — use startCaching()"
        )
    }

    /** Paces retries with exponential backoff (2^n seconds, capped). Cancelled by [disable]. */
    protected fun cacheAdWithDelay(action: () -> Unit) {
        val attempt = ++cachingRetryAttempt
        // Attempt 1 waits 2s, attempt 3 waits 8s, and from attempt 6 on the delay stays at 64s.
        val delaySeconds = 2.0.pow(minOf(6, attempt).toDouble()).toLong()
        Log.d(tag, "cacheAdWithDelay: attempt=$attempt delay=${delaySeconds}s key=$unitKey")
        // Cancel any previously scheduled retry so overlapping calls don't stack.
        retryRunnable?.let { handler.removeCallbacks(it) }
        // The flag is checked when the runnable fires, so a retry queued before disable() still
        // does nothing even if it was not removed.
        val runnable = Runnable {
            // Cleared first so a retry scheduled from inside action() is not cancelled as if it
            // were this finished one.
            retryRunnable = null
            if (!disabled) action()
        }
        retryRunnable = runnable
        handler.postDelayed(runnable, delaySeconds * 1000)
    }

    override fun processAdLoaded(ad: MaxAd) {
        // Mark that an interstitial is cached.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        // A fill resets the backoff, so the next failure waits 2s again.
        cachingRetryAttempt = 0
        // Keep the revenue reported for the loaded ad.
        loadedRevenue = ad.revenue
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "INTERSTITIAL")
        // Report the response for the pending collector row.
        currentRowId?.let { id -> collector?.trackAdResponse(id, true, ad.revenue * 1000, adNetwork) }
        // Cleared so a later failure cannot report a second response for the same row.
        currentRowId = null
        // Notify the delegate.
        unitDelegate?.onUnitLoaded(this, ad)
    }

    override fun onAdHiddenInternal(ad: MaxAd) {
        unitDelegate?.onUnitHidden(this, ad)
    }

    override fun onAdDisplayedInternal(ad: MaxAd) {
        maxNetworkName = ad.networkName
        unitDelegate?.onUnitDisplayed(this, ad)
    }

    override fun onAdClickedInternal(ad: MaxAd) {
        unitDelegate?.onUnitClicked(this, ad)
    }

    override fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        unitDelegate?.onUnitFailedToDisplay(this, ad, error)
    }

    override fun onRevenuePaidInternal(ad: MaxAd) {
        // Runs before the delegate is notified.
        mintegralROASDataPostback(ad)
        unitDelegate?.onUnitRevenuePaid(this, ad)
    }

    /** Cancels any queued retry and stops further cache attempts. */
    override fun disable() {
        disabled = true
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
        // Resets the backoff so that, if loads start again, the first retry waits 2s again.
        cachingRetryAttempt = 0
    }
}
