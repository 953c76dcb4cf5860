/*
 * Wraps a MAX rewarded ad for subclasses: they decide when to cache and which key to use, and this
 * class runs the request, the MAX callbacks and the retry timer. A load goes through
 * loadAdWithKey, which attaches maxRewardedAdListener and maxAdRevenueListener, and each MAX event
 * is routed to an overridable *Internal method or subclass hook that reports to
 * rewardedAdsListener. Failed loads are expected to be retried through cacheAdWithDelay, whose
 * single pending runnable runs early when connectivity returns. show stores the reward and dismiss
 * callbacks used by later events, and disable turns all of this off for good.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow

/**
 * Abstract base class for rewarded ads (MAX Rewarded).
 * 
 * Contains shared loading, caching and listener logic. Subclasses should:
 * 1. Implement [startCaching], typically by calling [loadAdWithKey]
 * 2. Implement [getAdUnitId], [processAdLoadFailed] and [onAdClosed]
 */
abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
    private val amazonExtras: Pair<String, Any?>?,
    protected val adSpendListener: AdSpendListener?
) : TTPAdmobBaseAd(serviceMap) {
    /**
     * Set only by loadAdWithKey, so any member that reads it must first check isInitialized, as
     * isLoaded and show do.
     */
    private lateinit var rewardedAd: MaxRewardedAd
    /**
     * Assigned by show and replaced with a no-op by disable, so onUserRewardedInternal depends on
     * show having run first.
     */
    protected lateinit var earnedRewardListener: TTPEarnedRewardListener
    protected open var isWaterfall: Boolean = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending retry: each cacheAdWithDelay call overwrites it, and it is cleared
     * after it is cancelled or run early.
     */
    private var delayedCachingRunnable: Runnable? = null
    /**
     * Last known reachability, kept only to detect the change from offline to online.
     */
    private var connected: Boolean = false
    /**
     * Set only by killObject; unlike disabled, it leaves listeners attached and stops only new
     * loads.
     */
    protected var shouldBeKilled = false
    protected var disabled = false
    /**
     * Dismiss callback from the latest show, run on hide or display failure; disable clears it so
     * nothing runs afterwards.
     */
    protected var currentOnDismiss: (() -> Unit)? = null
    protected var maxNetworkName: String? = null
    /**
     * Number of consecutive delayed retries, which picks the backoff length; it is reset on a
     * successful load and whenever the delay is cancelled.
     */
    protected var cachingRetryAttempt = 0

    init {
        initializeConnectivity(serviceMap)
    }

    /**
     * Initializes network connectivity observer
     */
    private fun initializeConnectivity(serviceMap: TTPServiceManager.ServiceMap) {
        val connectivityManager = serviceMap.getService<TTPConnectivityManager>(
            TTPConnectivityManager::class.java
        )
        // Seeds the state so that a first callback reporting reachable only triggers a retry if
        // the device started offline.
        connected = connectivityManager.isConnectedToTheInternet

        connectivityManager.addListener { isReachable ->
            if (isReachable && !connected) {
                Log.d(tag, "reachabilityChangedRV")
                cancelCachingDelay()
            }
            connected = isReachable
        }
    }

    // =========================================================================
    // SUBCLASS HOOKS
    // =========================================================================

    /**
     * Forwards ILRD (Impression Level Revenue Data) to the rewarded ads listener.
     */
    protected open fun notifyOnILRD(ilrdData: TTPILRDData) {
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, getAdUnitId())
    }

    /**
     * Gets the ad unit ID reported with ad events.
     */
    protected abstract fun getAdUnitId(): String

    /**
     * Called when ad loads successfully; notifies the rewarded ads listener.
     */
    protected open fun notifyOnLoaded(ad: MaxAd) {
        rewardedAdsListener.onLoaded(this, ad.revenue, getAdUnitId(), isWaterfall)
    }

    /**
     * Processes ad load success.
     */
    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        // A success resets the backoff, so the next failure waits 2 seconds again instead of
        // continuing from a longer delay.
        cachingRetryAttempt = 0
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "REWARDED_VIDEO")
        notifyOnLoaded(ad)
        rewardedAdsListener.onAdIsReady(adNetwork)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
    }

    /**
     * Handles ad load failure.
     */
    protected abstract fun processAdLoadFailed(error: MaxError)

    /**
     * Called after the ad is closed or failed to display.
     */
    protected abstract fun onAdClosed()

    // =========================================================================
    // MAX LISTENERS
    // =========================================================================

    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        onRevenuePaidInternal(ad)
    }

    /**
     * Attached to the rewarded ad by loadAdWithKey and detached by disable; every event here runs
     * on whatever the subclass overrides.
     */
    private val maxRewardedAdListener = object : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
            adSpendListener?.onAdLoadFinished(true)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            onAdDisplayedInternal(ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            // The cached flag is cleared on hide, load failure and display failure, because after
            // any of these no shown-ready ad remains.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            onAdHiddenInternal(ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            onAdClickedInternal(ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            processAdLoadFailed(error)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            onAdDisplayFailedInternal(ad, error)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            onUserRewardedInternal(ad, reward)
        }
    }

    // =========================================================================
    // INTERNAL CALLBACKS - Shared logic, subclass hooks are called from here
    // =========================================================================

    /**
     * Handles ad revenue paid.
     */
    protected open fun onRevenuePaidInternal(ad: MaxAd) {
        val ilrdData = createILRDData(ad)
        ilrdData.setAdUnitId(getAdUnitId())
        rewardedAdsListener.onAdRevenuePaid(this, ilrdData)
        mintegralROASDataPostback(ad)
    }

    /**
     * Handles ad displayed.
     */
    protected open fun onAdDisplayedInternal(ad: MaxAd) {
        val ilrdData = createILRDData(ad)
        ilrdData.setAdUnitId(getAdUnitId())
        // Kept so maxNetworkName() can report the network of the ad that was last displayed.
        maxNetworkName = ad.networkName
        notifyOnILRD(ilrdData)
        rewardedAdsListener.onShown(this)
    }

    /**
     * Handles ad hidden.
     */
    protected open fun onAdHiddenInternal(ad: MaxAd) {
        // Order on hide: the caller's dismiss callback, then the listener's close, then spend
        // tracking, and last the subclass hook, which usually starts the next cache.
        currentOnDismiss?.invoke()
        rewardedAdsListener.onClosed(this)
        adSpendListener?.onAdSpent()
        onAdClosed()
    }

    /**
     * Handles ad clicked.
     */
    protected open fun onAdClickedInternal(ad: MaxAd) {
        rewardedAdsListener.onClick(this)
    }

    /**
     * Handles ad display failed.
     */
    protected open fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        // Unlike hide, the failure is reported before the dismiss callback runs; the spend and
        // subclass close steps still follow, so a failed show ends the same way as a closed one.
        rewardedAdsListener.onShowFailed(this, getAdUnitId(), error.message)
        currentOnDismiss?.invoke()
        adSpendListener?.onAdSpent()
        onAdClosed()
    }

    /**
     * Handles user rewarded.
     */
    protected open fun onUserRewardedInternal(ad: MaxAd, reward: MaxReward) {
        // Passes MAX's reward amount and label through unchanged; after disable this goes to the
        // no-op listener.
        earnedRewardListener.onUserEarnedReward(reward.amount, reward.label, adNetwork)
    }

    // =========================================================================
    // CACHING
    // =========================================================================

    /**
     * Cancels any pending delayed caching
     */
    protected fun cancelPendingCaching() {
        // Drops the pending retry without running it, unlike cancelCachingDelay.
        delayedCachingRunnable?.let { handler.removeCallbacks(it) }
        delayedCachingRunnable = null
        cachingRetryAttempt = 0
    }

    /**
     * Cancels the delayed caching and immediately attempts to load
     */
    private fun cancelCachingDelay() {
        cachingRetryAttempt = 0
        delayedCachingRunnable?.let {
            handler.removeCallbacks(it)
            // Runs the pending retry right away on the calling thread; its own disabled check
            // still applies, so a call from disable loads nothing.
            it.run()
        }
        delayedCachingRunnable = null
    }

    /**
     * Schedules caching with exponential backoff delay
     */
    protected fun cacheAdWithDelay(loadClosure: () -> Unit) {
        // The delay is 2^attempt seconds with the exponent capped at 6: attempts 1, 2, 3 wait 2,
        // 4, 8 s, and attempt 6 or later waits 64 s.
        cachingRetryAttempt++
        val cachingDelay = 2.0.pow(min(6, cachingRetryAttempt)).toLong()
        Log.d(tag, "cacheAdWithDelay: cachingRetryAttempt=$cachingRetryAttempt, cachingDelay=${cachingDelay}s")

        val runnable = Runnable {
            // Checked when the retry fires rather than when it is scheduled, so disabling during
            // the wait stops the load.
            if (!disabled) {
                loadClosure()
            }
        }
        delayedCachingRunnable = runnable
        // Posted on the main looper, converting seconds to milliseconds (e.g. 8 s → 8000 ms).
        handler.postDelayed(runnable, cachingDelay * 1000)
    }

    // =========================================================================
    // AD LOADING
    // =========================================================================

    /**
     * Loads the rewarded ad with the given key.
     */
    protected fun loadAdWithKey(
        key: String,
        disableAutoRetries: Boolean,
        calculatedCpm: Double? = null,
        adUnitCpm: Double? = null,
        floorCpm: Double? = null
    ) {
        // Both flags make this a silent no-op; there is no request event and no listener call.
        if (shouldBeKilled || disabled) {
            Log.d(tag, "loadAdWithKey: ad loading is disabled, returning shouldBeKilled=$shouldBeKilled, disabled=$disabled")
            return
        }

        Log.d(tag, "loadAdWithKey: key=$key")
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, false)
        // Each attempt gets a new request id, which is reported to the listener before the load
        // starts.
        val adRequestId = UUID.randomUUID().toString()
        setAdRequestId(adRequestId)
        rewardedAdsListener.sendAdRequest(getAdUnitId(), adRequestId, calculatedCpm, adUnitCpm)

        // Needs mAppInfo.activity to be available; the field is replaced on every call, so later
        // checks use the most recent key's instance.
        rewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        rewardedAd.setListener(maxRewardedAdListener)
        rewardedAd.setRevenueListener(maxAdRevenueListener)

        // The optional pair is passed to MAX as a local extra, keyed by its first element.
        if (amazonExtras != null) {
            rewardedAd.setLocalExtraParameter(amazonExtras.first, amazonExtras.second)
        }

        if (disableAutoRetries) {
            Log.d(tag, "loadAdWithKey: disabling auto retries")
            rewardedAd.setExtraParameter("disable_auto_retries", "true")
        }

        // The floor value is passed as a string only when a floor CPM is given.
        floorCpm?.let {
            Log.d(tag, "loadAdWithKey: setting floor CPM to $it")
            rewardedAd.setExtraParameter("jC7Fp", it.toString())
        }

        // The result arrives asynchronously through onAdLoaded or onAdLoadFailed on
        // maxRewardedAdListener.
        rewardedAd.loadAd()
    }

    // =========================================================================
    // TTPINTERFACES IMPLEMENTATION
    // =========================================================================

    /**
     * Starts caching the ad
     */
    abstract fun startCaching()

    override fun loadAd(key: String?) {
        // Loading is only through startCaching and loadAdWithKey; this generic entry point always
        // throws.
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this::class.java.simpleName}")
    }

    override fun isLoaded(): Boolean {
        // False before the first loadAdWithKey, so no uninitialized access happens.
        return ::rewardedAd.isInitialized && rewardedAd.isReady
    }

    /**
     * Shows the rewarded ad if it is ready, otherwise invokes onDismiss
     */
    open fun show(listener: TTPEarnedRewardListener, onDismiss: () -> Unit) {
        // Stored before the ready check so the hide and display-failure callbacks can use them
        // once the ad is shown.
        currentOnDismiss = onDismiss
        earnedRewardListener = listener

        if (::rewardedAd.isInitialized && rewardedAd.isReady) {
            rewardedAd.showAd()
        } else {
            Log.d(tag, "show: ad is not ready")
            // When not ready, only the caller's callback runs: no listener close, no spend event
            // and no subclass onAdClosed.
            onDismiss()
        }
    }

    /**
     * Calculates loading time in seconds
     */
    protected fun getLoadingTimeInSeconds(loadingStarted: Long): Double {
        // Example: started 2500 ms ago gives 2.5.
        return (System.currentTimeMillis() - loadingStarted) / 1000.0
    }

    // =========================================================================
    // TTPAD INTERFACE
    // =========================================================================

    override fun maxAdFormat() = MaxAdFormat.REWARDED.label
    /**
     * Reads the field without the isInitialized check, so this may be called only after
     * loadAdWithKey has run.
     */
    override fun maxAdUnitId() = rewardedAd.adUnitId
    override fun maxNetworkName() = maxNetworkName

    /**
     * Permanently stops this ad from loading
     */
    open fun killObject() {
        // Only new loadAdWithKey calls are blocked; a load in flight and an ad already shown still
        // deliver callbacks.
        shouldBeKilled = true
    }

    /**
     * Disables the object and detaches its MAX listeners
     */
    open fun disable() {
        rewardedAdsListener.disableAd()
        currentOnDismiss = null
        // Rewards arriving after disabling are ignored
        earnedRewardListener = object : TTPEarnedRewardListener {
            override fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String?) {
            }
        }
        // Set before cancelCachingDelay so the retry it runs immediately sees disabled and skips
        // the load.
        disabled = true
        cancelCachingDelay()
        // MAX callbacks are detached last (an ad that never loaded has none); a later loadAdWithKey
        // would attach them again, but disabled blocks that.
        if (::rewardedAd.isInitialized) {
            rewardedAd.setListener(null)
            rewardedAd.setRevenueListener(null)
        }
    }
}
