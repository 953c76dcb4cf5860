/*
 * Shared base for dynamic-mode rewarded units. Subclasses supply startCaching and their own
 * load-failure handling, while this class handles the MAX success, display and reward callbacks. A
 * successful load records revenue, network and waterfall. It then closes the collector row that
 * the subclass opened through currentRowId and notifies unitDelegate. Hiding an ad or failing to
 * display one restarts caching, so the unit goes back to loading at once.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import kotlin.Pair

/**
 * Base class for dynamic mode rewarded ad units.
 *
 * Lifecycle callbacks are forwarded to [unitDelegate] when one is set.
 */
abstract class TTPDynamicRewardedAdUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    val unitKey: String,
    amazonExtras: Pair<String, *>?,
    var collector: TTPAdHistoryCollector? = null,
    var unitDelegate: TTPDynamicRewardedAdUnitDelegate?
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, null) {

    /**
     * Starts as NaN and takes the MAX revenue on each successful load; showing the ad does not
     * reset it.
     */
    var loadedRevenue: Double = Double.NaN
    /**
     * Collector row of the request in flight. Subclasses set it before a load, and it is cleared
     * once a response is tracked, so each row gets at most one response.
     */
    var currentRowId: Long? = null
    /**
     * Only the floor subclass assigns this, with the floor it loaded at.
     */
    var adUnitCpm: Double? = null

    /** MAX uses the unit key as the ad unit id. */
    override fun getAdUnitId(): String = unitKey

    abstract override fun startCaching()

    override fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        cachingRetryAttempt = 0
        loadedRevenue = ad.revenue
        mAdNetwork = extractAdNetwork(ad)
        maxWaterfall = ad.waterfall
        sendAdLoadedBreadcrumb(ad, "REWARDED_VIDEO")

        // MAX revenue is per impression, so multiplying by 1000 gives a CPM bid: revenue 0.0025
        // becomes bid 2.5. When no row is open, nothing is tracked, as with the no-floor unit,
        // whose collector is null.
        currentRowId?.let { rowId ->
            collector?.trackAdResponse(rowId, didLoad = true, bid = ad.revenue * 1000, adNetwork = adNetwork)
        }
        // Cleared before the delegate runs, so a stale row cannot receive a second response.
        currentRowId = null

        unitDelegate?.onUnitLoaded(this, ad)
    }

    override fun onAdDisplayedInternal(ad: MaxAd) {
        maxNetworkName = ad.networkName
        unitDelegate?.onUnitDisplayed(this, ad)
    }

    override fun onAdClosed() = Unit

    override fun onAdClickedInternal(ad: MaxAd) {
        unitDelegate?.onUnitClicked(this, ad)
    }

    override fun onAdHiddenInternal(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        unitDelegate?.onUnitHidden(this, ad)
        // Reloads right after the shown ad is hidden, so the unit starts fetching its next ad.
        startCaching()
    }

    override fun onAdDisplayFailedInternal(ad: MaxAd, error: MaxError) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
        unitDelegate?.onUnitFailedToDisplay(this, ad, error)
        // A failed display also restarts caching, the same way a hide does.
        startCaching()
    }

    override fun onRevenuePaidInternal(ad: MaxAd) {
        mintegralROASDataPostback(ad)
        unitDelegate?.onUnitRevenuePaid(this, ad)
    }

    override fun onUserRewardedInternal(ad: MaxAd, reward: MaxReward) {
        unitDelegate?.onUnitRewardedUser(this, ad, reward)
    }

    override fun disable() {
        // The floor subclass checks disabled in its callbacks, so floor answers or delayed loads
        // that arrive later stop there.
        disabled = true
        cancelPendingCaching()
    }

    override fun killObject() {
        // Only sets a flag, which the floor subclass checks before loading; nothing is released
        // here.
        shouldBeKilled = true
    }
}
