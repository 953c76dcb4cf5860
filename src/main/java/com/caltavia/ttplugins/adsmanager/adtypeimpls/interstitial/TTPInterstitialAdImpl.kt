package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Default interstitial implementation. Loads a single AppLovin Max interstitial unit
 * with no floor-adjusted waterfall behaviour.
 */
class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any>?,
) : TTPBaseInterstitialAd(
    serviceMap = serviceMap,
    interstitialListener = interstitialListener,
    amazonExtras = amazonExtras,
) {

    companion object {
        private const val TAG = "TTPInterstitialAdImpl"
    }

    override val tag: String
        get() = TAG

    /**
     * Fixed at construction; every load uses the same unit.
     */
    override fun getAdUnitId() = key

    override val eventsAdUnitId: String? get() = getAdUnitId()

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        Log.d(TAG, "loadAd: ")
        currentLoadingCallback = onLoadingFinished
        // Passing false keeps MAX's automatic retries, unlike the floor-adjusted path, which turns
        // them off for each key it tries.
        loadAdWithKey(getAdUnitId(), false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        // Set before the listener calls so onAdIsNotReady reports this network name.
        mAdNetwork = "max-unknown"
        // Always reported as exhausted, since there is no next key to try.
        interstitialListener.onFailedToLoad(this, error.message, null, true)
        interstitialListener.onAdIsNotReady(error.message, mAdNetwork)
        // No retry here; the caller is told loading finished without revenue.
        currentLoadingCallback?.invoke(false)
    }
}
