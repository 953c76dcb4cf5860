/*
 * Keeps at most one rewarded ad object alive and builds it to match the current rewarded-video
 * mode. setConfiguration chooses the mode, startCaching may request one Amazon bid first, and
 * cacheNextAd builds the ad for that mode and starts it caching. show hands that ad to the caller
 * and tracks it as the shown ad until its completion callback clears it. While an ad exists or is
 * showing, a change to any mode other than Disabled is held in pendingMode. The AdSpendListener
 * callbacks apply it once the ad is spent, or at once if a load fails. Applying a mode disables
 * and drops the current ad before a new one is cached.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

import org.json.JSONObject

/**
 * Passes itself as the AdSpendListener to every ad it creates, so those ads report spend and load
 * results back here.
 */
class TTPRewardedVideoManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener
) : TTPRewardedVideoManager, AdSpendListener {
    /**
     * Starts as Disabled, so startCaching and cacheNextAd do nothing until setConfiguration
     * supplies another mode.
     */
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    /**
     * Non-null means an ad is caching or ready. That blocks cacheNextAd from creating a second ad
     * and makes setConfiguration defer mode changes.
     */
    private var rewardedAd: TTPBaseRewardedAd? = null
    /**
     * Null when no change is waiting; it is cleared whenever a mode is applied, the current mode
     * is requested again, or a callback arrives while disabled.
     */
    private var pendingMode: TTPRvMode? = null
    /**
     * Points to the same object as rewardedAd from the start of show until show's completion
     * callback resets it.
     */
    private var showingRewardedVideo: TTPBaseRewardedAd? = null
    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val privacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    private var additionalConfig: JSONObject? = serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java).getConfiguration("additionalConfig")
    private var globalConfig: JSONObject? = serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java).getConfiguration("global")
    /**
     * Bid result handed to each ad created afterwards; it stays null until the Amazon callback
     * fires, so ads built before then get no Amazon data.
     */
    private var amazonExtras: Pair<String, Any>? = null
    // The Amazon bid is requested only once per manager instance
    private var skipAmazonLoading = false
    companion object {
        private const val TAG = "TTPRewardedVideoManagerImpl"
        private const val AMAZON_REWARDED_VIDEO_SLOT_ID_KEY = "amazonRewardedVideoSlotId"
    }

    override fun setConfiguration(mode: TTPRvMode) {
        // The mapping happens before the equality check, so a PreloadCaching request is compared
        // with rvMode as its SingleCaching form.
        val newMode = if (mode is TTPRvMode.PreloadCaching) {
            Log.d(TAG, "setConfiguration configuration = preloadCaching will use singleCaching since this feature is not supported for max")
            TTPRvMode.SingleCaching(mode.key)
        } else {
            mode
        }

        // Requesting the current mode again also drops any change that was waiting.
        if (newMode == rvMode) {
            Log.d(TAG, "setConfiguration: newMode is the same as rvMode, no update needed")
            pendingMode = null
            return
        }

        // Disabled is never deferred and tears down the current ad even mid-show. For example,
        // with a SingleCaching ad loaded, a Waterfall request waits in pendingMode until the ad is
        // spent.
        if (shouldDeferConfigurationChange() && newMode !is TTPRvMode.Disabled) {
            pendingMode = newMode
            Log.d(TAG, "setConfiguration deferred: pendingMode=$pendingMode")
        } else {
            // Applying here does not start caching; a later startCaching call is needed to load an
            // ad for the new mode.
            rvMode = newMode
            clearCurrentRewardedState()
            Log.d(TAG, "setConfiguration applied immediately: $rvMode")
        }
    }


    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        // A missing config or key yields an empty string, which skips the Amazon bid entirely.
        val amazonSlotId = additionalConfig?.optString(AMAZON_REWARDED_VIDEO_SLOT_ID_KEY, "") ?: ""
        if (isDisabled()) {
            Log.d(TAG, "rewarded video will not start caching, the mode is disabled")
            return
        }
        if (amazonSlotId.isNotEmpty()) {
            loadAmazonAd(amazonSlotId)
            // Return here because the Amazon path calls cacheNextAd itself, either from its
            // callback or right away when the bid was already requested.
            return
        }
        Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
        cacheNextAd()
    }

    private fun isDisabled(): Boolean {
        return rvMode is TTPRvMode.Disabled
    }

    private fun createRewardedAd(): TTPBaseRewardedAd? {
        // Matching on a local copy of the mutable rvMode allows the smart casts below. The else
        // branch covers Disabled and any other mode and returns null, so nothing is cached.
        return when (val mode = rvMode) {
            is TTPRvMode.Waterfall -> {
                Log.d(TAG, "createRewardedAd:: using Waterfall mode with count=${mode.waterfallArray.size}")
                // Gets a copy of the mode's list, so changeWaterfall on the ad never alters the
                // list held by rvMode.
                TTPWaterfallRewardedAdImpl(
                    serviceMap,
                    ArrayList(mode.waterfallArray),
                    rewardedAdsListener,
                    amazonExtras,
                    this
                )
            }
            is TTPRvMode.SingleCaching -> {
                Log.d(TAG, "createRewardedAd:: using SingleCaching mode with key=${mode.key}")
                TTPRewardedAdImpl(
                    serviceMap,
                    mode.key,
                    rewardedAdsListener,
                    amazonExtras,
                    this
                )
            }
            is TTPRvMode.FloorAdjusted -> {
                Log.d(TAG, "createRewardedAd:: using FloorAdjusted mode")
                createFloorAdjustedRewardedAd(mode)
            }
            is TTPRvMode.Dynamic -> {
                createDynamicRewardedAd(mode)
            }
            else -> {
                Log.e(TAG, "createRewardedAd:: Unsupported rvMode: $rvMode, defaulting to SingleCaching")
                null
            }
        }
    }

    /**
     * Returns null, leaving nothing cached, if the provider has no rewarded ad unit config or no
     * coordinator. The coordinator gets an empty eCPM map and the ad gets empty display settings.
     */
    private fun createDynamicRewardedAd(mode: TTPRvMode.Dynamic): TTPBaseRewardedAd? {
        val provider = serviceMap.getService<TTPAdProvider>(TTPAdProvider::class.java)
        val adUnitConfig = provider.getRvAdUnitConfig()
        if (adUnitConfig == null) {
            Log.w(TAG, "createDynamicRewardedAd: adUnitConfig is null")
            return null
        }

        val coordinator = provider.makeDynamicCoordinator(
            TTPFloorAdjustedConfiguration(
                algorithmPath = mode.algorithmPath,
                adUnitsEcpmMap = JSONObject(),
                adType = TTPAdType.REWARDED_ADS
            )
        )

        if (coordinator == null) {
            Log.w(TAG, "createDynamicRewardedAd: coordinator is null")
            return null
        }

        val displaySettings: Map<String, Any> = mapOf()
        Log.d(TAG, "createDynamicRewardedAd: noFloor=${adUnitConfig.noFloorAdUnit} floorUnits=${adUnitConfig.floorAdUnits.size}")

        return TTPDynamicRewardedAd(
            serviceMap,
            rewardedAdsListener,
            amazonExtras,
            this,
            adUnitConfig,
            displaySettings,
            coordinator,
            provider.getCollector()
        )
    }

    /**
     * Unlike the dynamic path, a null collector or coordinator from the provider throws here
     * through the !! operators instead of returning null.
     */
    private fun createFloorAdjustedRewardedAd(mode: TTPRvMode.FloorAdjusted): TTPBaseRewardedAd {
        val adProvider = serviceMap.getService<TTPAdProvider>(TTPAdProvider::class.java)
        val coordinator = adProvider.makeIterator(
            TTPFloorAdjustedConfiguration(
                algorithmPath = mode.algorithmPath,
                adUnitsEcpmMap = mode.adUnitIds,
                adType = TTPAdType.REWARDED_ADS
            )
        )
        val collector = adProvider.getCollector()
        return TTPFloorAdjustedRewardedAdImpl(
            serviceMap,
            rewardedAdsListener,
            amazonExtras,
            this,
            collector!!,
            coordinator!!
        )
    }



    private fun loadAmazonAd(
        amazonKey: String
    ) {
        // The flag is set before the request goes out, so a second startCaching while the bid is
        // still pending caches immediately, with amazonExtras still null.
        if (skipAmazonLoading) {
            Log.d(TAG, "loadAmazonAd::skipping amazon ad loading because it was already loaded once")
            cacheNextAd()
            return
        }
        skipAmazonLoading = true
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        val context = appInfo.activity.applicationContext
        val amazonAdLoader = TTPAmazonFullScreenAdLoader(
            context,
            amazonKey,
            globalConfig,
            getConsentData()
        )
        amazonAdLoader.loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                // Kept for the life of the manager and reused by every ad created later, including
                // ads built after mode changes.
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                cacheNextAd()
            }

            override fun onFailure(adError: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                // A failed bid is stored under its own key, as the banner does, so MAX treats it as
                // a failed bid. Caching goes ahead either way.
                amazonExtras = Pair("amazon_ad_error", adError)
                cacheNextAd()
            }
        })
    }

    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd::")
        // Ensures at most one ad object exists at a time; a new one can only be created after
        // clearCurrentRewardedState nulls this field.
        if (rewardedAd != null) {
            Log.d(TAG, "cacheNextAd::rewardedAd cached or caching in progress")
            return
        }
        if (isDisabled()) {
            Log.d(TAG, "cacheNextAd::rewarded video is disabled, not caching")
            return
        }
        Log.d(TAG, "cacheNextAd::creating and caching rewardedAd")
        rewardedAd = createRewardedAd()
        // If createRewardedAd returns null, rewardedAd stays null and the next call tries to
        // create an ad again.
        rewardedAd?.startCaching()
    }


    override fun isLoaded(): Boolean {
        // False when no ad exists as well as when the ad has not loaded yet.
        return rewardedAd?.isLoaded() == true
    }

    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedVideo
    }

    override fun show(listener: TTPEarnedRewardListener) {
        // Set before showing so that a configuration change during playback is deferred. If no ad
        // exists, this becomes null and nothing is shown.
        showingRewardedVideo  = rewardedAd
        rewardedAd?.show(listener) {
            showingRewardedVideo = null
        }
    }


    private fun getConsentData(): TTPConsentData {
        // Without PrivacySettings, the Amazon loader gets consent data built from an empty map.
        val privacyMap = privacySettings?.getPrivacyMap() ?: hashMapOf()
        return TTPConsentData(privacyMap)
    }

    /**
     * Called once the current ad has been used; this is the point where a deferred mode replaces
     * it.
     */
    override fun onAdSpent() {
        Log.d(TAG, "onAdSpent::")
        if(isDisabled()){
            pendingMode = null
            return
        }
        applyPendingMode()
    }

    /**
     * A successful load keeps the pending mode until onAdSpent so the loaded ad is not discarded.
     * A failed load applies it now, since nothing would be lost.
     */
    override fun onAdLoadFinished(isLoaded: Boolean) {
        if(isDisabled()){
            pendingMode = null
            return
        }
        if (pendingMode == null) return

        if (isLoaded) {
            Log.d(TAG, "onAdLoadFinished:: load succeeded, pending mode will be applied after current ad is spent")
            return
        }

        Log.d(TAG, "onAdLoadFinished:: load failed, applying pending mode immediately")
        applyPendingMode()
    }

    private fun clearCurrentRewardedState() {
        pendingMode = null
        // The old ad is disabled before its reference is dropped, so it is told to stop before
        // cacheNextAd can create a replacement.
        rewardedAd?.disable()
        rewardedAd = null
        showingRewardedVideo = null
    }

    private fun applyPendingMode() {
        // Does nothing when no change is pending. newMode is captured before
        // clearCurrentRewardedState nulls pendingMode, and unlike setConfiguration this path also
        // starts caching.
        pendingMode?.let { newMode ->
            rvMode = newMode
            Log.d(TAG, "Applied pendingMode -> rvMode=$rvMode")
            clearCurrentRewardedState()
            cacheNextAd()
        }
    }

    private fun shouldDeferConfigurationChange(): Boolean {
        return showingRewardedVideo != null || rewardedAd != null
    }
}
