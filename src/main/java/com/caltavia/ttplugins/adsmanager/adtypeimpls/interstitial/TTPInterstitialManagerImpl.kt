package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager

/**
 * Runs the interstitial ad of the mode set: startCaching loads it, show shows it, and once the show is over
 * (closed, or failed) the next one is cached. A new mode disables the current ad and takes its place.
 */
class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialListener: TTPInterstitialAdListener
) : TTPInterstitialManager {
    private var mode: TTPInterMode = TTPInterMode.Disabled
    private var interstitialAd: TTPBaseInterstitialAd? = null
    private var shownInterstitial: TTPBaseInterstitialAd? = null
    private var isLoading = false

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
    }

    override fun setConfiguration(mode: TTPInterMode) {
        if (mode == this.mode) return
        Log.d(TAG, "setConfiguration: $mode")
        this.mode = mode
        interstitialAd?.disable()
        interstitialAd = createInterstitialAd()
        isLoading = false
    }

    /** Null for the modes that have no interstitial ad here (Disabled, PreloadCaching, Waterfall). */
    private fun createInterstitialAd(): TTPBaseInterstitialAd? = when (val mode = mode) {
        is TTPInterMode.SingleCaching -> TTPInterstitialAdImpl(serviceMap, mode.key, interstitialListener, null)
        else -> null
    }

    override fun startCaching() {
        val ad = interstitialAd ?: return
        if (isLoading || ad.isLoaded()) return
        isLoading = true
        ad.loadAd { if (ad === interstitialAd) isLoading = false }
    }

    override fun isLoaded(): Boolean = interstitialAd?.isLoaded() == true

    override fun show() {
        val ad = interstitialAd ?: return
        shownInterstitial = ad
        ad.show {
            shownInterstitial = null
            startCaching()
        }
    }

    override fun getShownInterstitial(): TTPAd? = shownInterstitial
}
