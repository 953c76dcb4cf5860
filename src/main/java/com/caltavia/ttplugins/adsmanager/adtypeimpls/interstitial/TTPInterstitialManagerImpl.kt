/*
 * Holds at most one interstitial, built for the current mode, and drives it on the main thread.
 * startCaching loads it; show marks it as shown until its dismiss callback runs, and that callback
 * starts caching again. isLoading and the identity check in the load callback keep a replaced ad's
 * result from touching the new ad's state. retryAttempt is shared by all ads and resets only after
 * a successful load.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import org.json.JSONObject

/**
 * Runs the interstitial ad of the mode set: startCaching loads it (a failed load is tried again), show shows
 * it, and once the show is over (closed, or failed) the next one is cached. A new mode disables the current ad and takes its place.
 */
class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialListener: TTPInterstitialAdListener
) : TTPInterstitialManager {
    private var mode: TTPInterMode = TTPInterMode.Disabled
    private var interstitialAd: TTPBaseInterstitialAd? = null
    private var shownInterstitial: TTPBaseInterstitialAd? = null
    private var isLoading = false
    private val handler = Handler(Looper.getMainLooper())
    private var retryAttempt = 0

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
    }

    override fun setConfiguration(mode: TTPInterMode) {
        // Relies on TTPInterMode equality, so setting an equal mode keeps the current ad and its
        // loading state.
        if (mode == this.mode) return
        Log.d(TAG, "setConfiguration: $mode")
        this.mode = mode
        // The old ad is disabled before it is replaced; the new ad is not loaded here, so a caller
        // must call startCaching.
        interstitialAd?.disable()
        interstitialAd = createInterstitialAd()
        // Cleared so that startCaching is not blocked by a load that belonged to the discarded ad.
        isLoading = false
    }

    /** Null for the modes that have no interstitial ad here (Disabled, PreloadCaching, Waterfall). */
    private fun createInterstitialAd(): TTPBaseInterstitialAd? = when (val mode = mode) {
        is TTPInterMode.SingleCaching -> TTPInterstitialAdImpl(serviceMap, mode.key, interstitialListener, null)
        is TTPInterMode.FloorAdjusted -> TTPFloorAdjustedInterstitialAdImpl(serviceMap, adProvider.getCollector(),
            adProvider.makeIterator(TTPFloorAdjustedConfiguration(mode.algorithmPath, mode.adUnitIds, TTPAdType.INTERSTITIALS)),
            interstitialListener, null)
        is TTPInterMode.Dynamic -> TTPDynamicInterstitialAd(serviceMap, interstitialListener, floorAdUnits(), mode.key,
            adProvider.makeDynamicCoordinator(TTPFloorAdjustedConfiguration(mode.algorithmPath, JSONObject(), TTPAdType.INTERSTITIALS)),
            adProvider.getCollector())
        else -> null
    }

    /**
     * Looked up on every use rather than cached.
     */
    private val adProvider: TTPAdProvider get() = serviceMap.getService(TTPAdProvider::class.java)

    /** The dynamic mode's floor units: the "interstitials" config's `floorAdUnits` (the mode's key has no floor). */
    private fun floorAdUnits(): List<String> {
        val units = serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java)
            .getConfiguration("interstitials")?.optJSONArray("floorAdUnits")
        // A missing config or key gives an empty list; a three-entry array gives three strings in
        // array order.
        return List(units?.length() ?: 0) { units!!.getString(it) }
    }

    override fun startCaching() {
        // With no ad for the mode, or while a load is running or an ad is already loaded, nothing
        // is requested.
        val ad = interstitialAd ?: return
        if (isLoading || ad.isLoaded()) return
        isLoading = true
        // A callback from an ad that setConfiguration has replaced is ignored, so it neither
        // clears isLoading nor schedules a retry.
        ad.loadAd { loaded ->
            if (ad !== interstitialAd) return@loadAd
            isLoading = false
            // A failed load is tried again, backing off as the rewarded ads do (1 s, doubling up to 64 s).
            if (loaded) retryAttempt = 0 else handler.postDelayed({ startCaching() }, 1000L shl minOf(6, retryAttempt++))
        }
    }

    override fun isLoaded(): Boolean = interstitialAd?.isLoaded() == true

    override fun show() {
        // With no ad, show does nothing and no dismiss callback ever runs.
        val ad = interstitialAd ?: return
        // Set before the show starts, so getShownInterstitial returns the ad while it is on
        // screen.
        shownInterstitial = ad
        ad.show {
            shownInterstitial = null
            // Once dismissed, the next ad is cached straight away.
            startCaching()
        }
    }

    /**
     * Null outside a show.
     */
    override fun getShownInterstitial(): TTPAd? = shownInterstitial
}
