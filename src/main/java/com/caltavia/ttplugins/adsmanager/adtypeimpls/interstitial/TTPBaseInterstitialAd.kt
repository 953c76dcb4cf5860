package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import java.util.UUID

/**
 * TTPBaseInterstitialAd is the abstract base class for MAX
 * interstitial full-screen ad implementations.
 *
 * [currentOnDismiss] is a callback set when the ad is shown.
 * It is called on both successful dismiss and failed show so the caller always knows
 * the ad lifecycle is over.
 *
 * [amazonExtras] is an optional local extra parameter key/value pair set on every request.
 */
abstract class TTPBaseInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialListener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any>?
) : TTPAdmobBaseAd(serviceMap) {

    private lateinit var interstitialAd: MaxInterstitialAd

    /**
     * Set by subclasses; processAdLoaded invokes it with true, and processAdLoadFailed is left to
     * report failure.
     */
    protected var currentLoadingCallback: ((Boolean) -> Unit)? = null
    protected var currentOnDismiss: (() -> Unit)? = null

    // Network name of the displayed ad — used by maxNetworkName()
    protected var maxNetworkName: String? = null

    protected open var isWaterfall: Boolean = false
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        onRevenuePaidInternal(ad)
    }

    private val maxInterstitialAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            onAdDisplayedInternal(ad)
        }

        override fun onAdHidden(ad: MaxAd) {
            // Closing or failing marks the interstitial as no longer cached so breadcrumbs never
            // report a used ad as ready.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            onAdHiddenInternal(ad)
        }

        override fun onAdClicked(ad: MaxAd) {
            onAdClickedInternal(ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            processAdLoadFailed(error)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            onAdDisplayFailedInternal(ad, error)
        }
    }

    protected open fun onRevenuePaidInternal(ad: MaxAd) {
        val ilrdData = createILRDData(ad)
        ilrdData.setAdUnitId(getAdUnitId())
        interstitialListener.onAdRevenuePaid(this, ilrdData)

        // Runs after the listener is told of revenue, for every paid event.
        mintegralROASDataPostback(ad)

    }

    protected open fun onAdDisplayedInternal(ad: MaxAd) {
        val ilrdData = createILRDData(ad)
        ilrdData.setAdUnitId(getAdUnitId())
        // Stored before notifyOnILRD so overrides can read maxNetworkName.
        maxNetworkName = ad.networkName
        notifyOnILRD(ilrdData)
        interstitialListener.onShown(this)
    }

    protected open fun onAdHiddenInternal(ad: MaxAd) {
        // Dismiss runs before onClosed; on display failure the order is reversed, onShowFailed
        // first.
        currentOnDismiss?.invoke()
        interstitialListener.onClosed(this)
    }

    protected open fun onAdClickedInternal(ad: MaxAd) {
        interstitialListener.onClick(this)
    }

    protected open fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        interstitialListener.onShowFailed(this, error.message, null)
        currentOnDismiss?.invoke()
    }

    /**
     * Sends the ad request event, creates a [MaxInterstitialAd], wires up the shared
     * [maxInterstitialAdListener] and [maxAdRevenueListener], then kicks off the load.
     *
     * [disableAutoRetries] — when true, adds the "disable_auto_retries" extra param.
     * [calculatedCpm] and [adUnitCpm] — sent with the ad request event.
     * [floorCpm] — when supplied it is applied as the "jC7Fp" MAX extra parameter.
     */
    protected fun loadAdWithKey(
        key: String,
        disableAutoRetries: Boolean,
        calculatedCpm: Double? = null,
        adUnitCpm: Double? = null,
        floorCpm: Double? = null
    ) {
        Log.d(tag, "loadAdWithKey: key=${key}")
        // Cached is reset before every request so a stale "true" from an earlier ad is not kept
        // while the new one loads.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, false)
        val adRequestId = UUID.randomUUID().toString()
        setAdRequestId(adRequestId)
        interstitialListener.sendAdRequest(eventsAdUnitId, adRequestId, calculatedCpm, adUnitCpm)

        // A new MaxInterstitialAd is built for each request; the previous instance is destroyed
        // first, with its listeners.
        if (::interstitialAd.isInitialized) interstitialAd.destroy()
        interstitialAd = MaxInterstitialAd(key, mAppInfo.getActivity())
        interstitialAd.setListener(maxInterstitialAdListener)
        interstitialAd.setRevenueListener(maxAdRevenueListener)

        // Amazon extras are local parameters set before loadAd so they apply to this request.
        amazonExtras?.let { interstitialAd.setLocalExtraParameter(it.first, it.second) }

        if (disableAutoRetries) {
            Log.d(tag, "loadAdWithKey: disabling auto retries for key=${key}")
            interstitialAd.setExtraParameter("disable_auto_retries", "true")
        }

        // Only a non-null floor is sent; the value goes as its Double text, e.g. 1.5 becomes
        // "1.5".
        if (floorCpm != null ) {
            Log.d(tag, "loadAdWithKey: setting floor CPM to $floorCpm for key=${key}")
            interstitialAd.setExtraParameter("jC7Fp", floorCpm.toString())
        }

        interstitialAd.loadAd()
    }

    /**
     * Called when MAX fires [MaxAdListener.onAdLoaded].
     *
     * Sets the ad network and waterfall, calls [notifyOnLoaded], emits
     * [TTPInterstitialAdListener.onAdIsReady] and the revenue, then invokes the loading callback.
     */
    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        sendAdLoadedBreadcrumb(ad, "INTERSTITIAL")
        mAdNetwork = extractAdNetwork(ad)
        // Ad network and waterfall are set before notifyOnLoaded so overrides and onAdIsReady see
        // the loaded ad's values.
        maxWaterfall = ad.waterfall
        notifyOnLoaded(ad)
        interstitialListener.onAdIsReady(adNetwork)
        interstitialListener.onAdRevenueReceived(ad.revenue)

        // Called last, after all listener events for the loaded ad have fired.
        currentLoadingCallback?.invoke(true)
    }

    /**
     * Called when MAX fires [MaxAdListener.onAdLoadFailed].
     * Must be implemented by subclasses.
     */
    protected abstract fun processAdLoadFailed(error: MaxError)

    // ─────────────────────────────────────────────────────────────────────────
    // Notification hooks — override in subclasses to customize listener calls
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Called by [processAdLoaded] after the breadcrumbs and the ad network are set.
     *
     * Default implementation fires [TTPInterstitialAdListener.onLoaded].
     * Override to extend or replace.
     */
    protected open fun notifyOnLoaded(ad: MaxAd) {
        interstitialListener.onLoaded(
            this,
            ad.revenue,
            eventsAdUnitId,
            isWaterfall
        )
    }


    /**
     * Called by [onAdDisplayedInternal] — after [ilrdData] has been built and [maxNetworkName] set.
     *
     * Default implementation fires [TTPInterstitialAdListener.onILRDDataReceived].
     * Override to extend or replace.
     */
    protected open fun notifyOnILRD(ilrdData: TTPILRDData) {
        interstitialListener.onILRDDataReceived(
            this, ilrdData,
            eventsAdUnitId
        )
    }

    override fun loadAd(key: String?) {
        // Subclasses must load via loadAd(onLoadingFinished) so a completion callback is always
        // supplied.
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this::class.java.simpleName}")
    }

    /**
     * Checks initialization first so calling this before any load returns false instead of
     * throwing.
     */
    override fun isLoaded(): Boolean = ::interstitialAd.isInitialized && interstitialAd.isReady

    open fun show(onDismiss: () -> Unit) {
        currentOnDismiss = onDismiss
        // Throws if no load was ever started, since interstitialAd is lateinit.
        if (interstitialAd.isReady) {
            interstitialAd.showAd()
        } else {
            Log.d(tag, "show: ad is not ready")
            // The callback is still invoked when not ready so the caller always learns the show is
            // over.
            onDismiss()
        }
    }

    override fun maxAdFormat(): String = MaxAdFormat.INTERSTITIAL.label

    /**
     * Throws before the first loadAdWithKey because interstitialAd is not yet set.
     */
    override fun maxAdUnitId(): String = interstitialAd.adUnitId

    /** Returns the network name set from the most recent [MaxAdListener.onAdDisplayed] call. */
    override fun maxNetworkName(): String? = maxNetworkName

    open fun disable() {
        interstitialListener.disableAd()
    }

    protected abstract fun getAdUnitId(): String

    /**
     * Returns the ad unit ID to use in analytics events; null by default.
     */
    open val eventsAdUnitId: String?
        get() = null

    abstract fun loadAd(onLoadingFinished: (Boolean) -> Unit)

}
