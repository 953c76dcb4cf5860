package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import java.util.UUID

/**
 * TTPBannerManagerImpl: Implementation of TTPBannerManager for managing Banner ad lifecycle.
 * This class handles:
 * - Ad loading.
 * - Ad swapping: when the key changes while requesting, a next banner is preloaded and
 *   replaces the current one once its request finishes.
 * - State tracking (active/inactive) forwarded to TTPBannerAdImpl.
 * Lifecycle:
 * - [setAdKey] triggers a new ad request when a different key is provided after startRequesting.
 * - [startRequesting] loads an ad with the current key.
 * - [stopRequesting] destroys the current and the preloaded ad and resets status.
 */
class TTPBannerManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val bannerAdsListener: TTPBannerAdsListener
) : TTPBannerManager {

    companion object {
        private const val TAG = "TTPBannerManagerImpl"
    }

    /* Fields Declarations */

    private var currentBanner: TTPBannerAdImpl = TTPBannerAdImpl(serviceMap)
    private var nextBanner: TTPBannerAdImpl? = null
    private val currentBannerLock = Any()

    private var currentAdKey: String? = null
    private var isRequesting = false
    private var isBannerActive = true

    /* Methods Declarations */

    override fun setAdKey(adKey: String) {
        synchronized(currentBannerLock) {
            val existingKey = currentAdKey
            // A key change while requesting does not touch currentAdKey here; the banner keeps
            // showing the old key until swapAds takes the key from the preloaded banner.
            if (existingKey != null && existingKey != adKey && isRequesting) {
                Log.d(TAG, "setAdKey:: adKey = $adKey, new key is different from old key, creating next banner ad")

                // Detach the current banner and preload a next banner with the new key
                currentBanner.setListener(null)
                // A banner still preloading for an earlier key is dropped, so it can't swap in the new one.
                nextBanner?.setListener(null)
                nextBanner?.destroyBanner()
                nextBanner = TTPBannerAdImpl(serviceMap)
                val nextId = UUID.randomUUID().toString()
                nextBanner?.setAdRequestId(nextId)
                bannerAdsListener.sendAdRequestEvent(adKey, nextId)
                nextBanner?.setListener(object : InternalBannerListener {
                    override fun onAdLoaded(revenue: Double) {
                        Log.d(TAG, "nextBannerAd::onAdLoaded:: revenue = $revenue")
                        // Swap runs on failure as well as on load, so a failed preload still
                        // replaces the current banner and the next banner never outlives its
                        // single request.
                        swapAds()
                        bannerAdsListener.onAdLoaded(currentBanner, revenue)
                    }

                    override fun onAdFailedToLoad(message: String) {
                        Log.d(TAG, "nextBannerAd::onAdFailedToLoad:: message = $message")
                        swapAds()
                        bannerAdsListener.onAdFailedToLoad(currentBanner, message)
                    }

                    override fun onILRDDataReceived(data: TTPILRDData) {
                        // Revenue data from the preloaded banner is dropped; only the current
                        // banner reports ILRD.
                        Log.d(TAG, "nextBannerAd::onILRDDataReceived:: ignoring while preloading")
                    }

                })
                nextBanner?.loadAd(adKey)
            } else {
                // Back to the shown key: a banner still preloading for another key is dropped.
                nextBanner?.let { it.setListener(null); it.destroyBanner(); nextBanner = null; currentBanner.setListener(currentBannerAdListener) }
                // With no key yet, the same key, or not requesting, the key is only stored; no
                // request starts until startRequesting.
                currentAdKey = adKey
            }
        }
    }

    override fun setRequestCycleInterval(interval: Int?) {
        Log.d(TAG, "setRequestCycleInterval:: interval = $interval")
    }

    override fun startRequesting() {
        // Read outside the lock; a key set by setAdKey before this call is required, otherwise
        // nothing loads and isRequesting stays false.
        val key = currentAdKey
        if (key == null) {
            Log.e(TAG, "startRequesting:: trying to request without a key")
            return
        }
        Log.d(TAG, "startRequesting:: starting to request with key = $key")
        isRequesting = true
        val adRequestId = UUID.randomUUID().toString()
        currentBanner.setAdRequestId(adRequestId)
        bannerAdsListener.sendAdRequestEvent(key, adRequestId)
        loadAd()
    }

    override fun stopRequesting() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "stopRequesting::")
            // The preloaded banner is destroyed too, so a pending swap cannot revive a stopped
            // manager; clearing the key means setAdKey must run again before startRequesting.
            nextBanner?.destroyBanner()
            nextBanner = null
            currentBanner.destroyBanner()
            // It reports again, also after a key change whose preload was dropped above.
            currentBanner.setListener(currentBannerAdListener)
            isRequesting = false
            currentAdKey = null
        }
    }

    override fun getAdaptiveBannerSize(): Size {
        return currentBanner.getAdaptiveBannerSize()
    }

    override fun getCurrentAdView(): View? {
        return currentBanner.getAdView()
    }

    override fun notifyBannerActive(isActive: Boolean) {
        synchronized(currentBannerLock) {
            Log.d(TAG, "notifyBannerActive:: isActive = $isActive")
            isBannerActive = isActive
            currentBanner.setBannerActive(isActive)
        }
    }

    private fun loadAd() {
        synchronized(currentBannerLock) {
            Log.d(TAG, "loadAd:: will load with key = $currentAdKey")
            currentBanner.loadAd(currentAdKey)
        }
    }

    private fun swapAds() {
        synchronized(currentBannerLock) {
            nextBanner?.let { newBanner ->
                Log.d(TAG, "swapAds:: will destroy ad with key = ${currentBanner.key} and replace with ad with key = ${nextBanner?.key}")
                // currentAdKey follows the banner now shown, so later request events from
                // currentBannerAdListener use the new key.
                currentAdKey = newBanner.key
                // The listener is cleared before destroy so callbacks from the outgoing banner
                // cannot reach bannerAdsListener as if they came from the new current banner.
                currentBanner.setListener(null)
                currentBanner.destroyBanner()

                currentBanner = newBanner
                newBanner.setListener(currentBannerAdListener)
                // The preloaded banner never saw notifyBannerActive calls, so the last stored
                // state is applied on swap.
                currentBanner.setBannerActive(isBannerActive)
            } ?: run {
                Log.d(TAG, "swapAds:: nextBanner is null, nothing to replace current banner with")
            }
            // Cleared on both paths so a later key change always builds a fresh next banner.
            nextBanner = null
        }
    }

    private val currentBannerAdListener = object : InternalBannerListener {
        override fun onAdLoaded(revenue: Double) {
            Log.d(TAG, "onAdLoaded:: revenue = $revenue")
            // Each result of the current banner opens a new request id and event, so every load
            // after the first is reported as a fresh request.
            val adRequestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(adRequestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, adRequestId)
            bannerAdsListener.onAdLoaded(currentBanner, revenue)
        }

        override fun onAdFailedToLoad(message: String) {
            Log.d(TAG, "onAdFailedToLoad:: message = $message")
            val adRequestId = UUID.randomUUID().toString()
            currentBanner.setAdRequestId(adRequestId)
            bannerAdsListener.sendAdRequestEvent(currentAdKey, adRequestId)
            bannerAdsListener.onAdFailedToLoad(currentBanner, message)
        }

        override fun onILRDDataReceived(data: TTPILRDData) {
            Log.d(TAG, "onILRDDataReceived:: data = $data")
            bannerAdsListener.onILRDData(currentBanner, data)
        }
    }

    init {
        // Only the initial banner gets this listener here; later banners receive it in swapAds.
        currentBanner.setListener(currentBannerAdListener)
    }
}
