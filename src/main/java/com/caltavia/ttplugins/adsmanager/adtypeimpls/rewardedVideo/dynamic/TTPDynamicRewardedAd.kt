/*
 * Fans out to one floor unit per configured floor ad unit, plus an optional no-floor unit, all
 * built once at construction with this object as their delegate. Caching, disable and kill are
 * passed to every unit, while the base class's own ad is never loaded. The units report back
 * through the delegate methods, which feed the base's display, click, hide and reward handling and
 * the listener. After a show, shownUnit decides which key and MAX ad unit id this ad reports.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.AdSpendListener
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Dynamic mode rewarded ad: a floor unit per floor ad unit, loading at the coordinator's floors, and
 * the no-floor unit load side by side; show shows the loaded unit with the best revenue. It loads no
 * MAX ad of its own: the units' events reach the listener through it, as its own.
 */
class TTPDynamicRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    displaySettings: Map<String, Any>,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector?
) : TTPBaseRewardedAd(serviceMap, rewardedAdsListener, amazonExtras, adSpendListener), TTPDynamicRewardedAdUnitDelegate {

    companion object {
        private const val TAG = "TTPDynamicRewardedAd"
    }

    /**
     * Floor units come first, then the no-floor unit if one is configured; with neither, the list
     * is empty and isLoaded stays false.
     */
    private val units: List<TTPDynamicRewardedAdUnit> = adUnitConfig.floorAdUnits.map {
        TTPDynamicRewardedFloorUnit(serviceMap, rewardedAdsListener, it, amazonExtras, collector, coordinator, this)
    } + listOfNotNull(adUnitConfig.noFloorAdUnit?.let {
        TTPDynamicRewardedNoFloorUnit(serviceMap, rewardedAdsListener, it, null, this)
    })

    /** The unit shown last; its key and network are this ad's. */
    private var shownUnit: TTPDynamicRewardedAdUnit? = null

    override fun startCaching() = units.forEach { it.startCaching() }

    override fun isLoaded(): Boolean = units.any { it.isLoaded() }

    override fun show(listener: TTPEarnedRewardListener, onDismiss: () -> Unit) {
        val loaded = units.filter { it.isLoaded() }
        // With none loaded the base finds no ad of its own and dismisses at once.
        val unit = loaded.maxByOrNull { it.loadedRevenue } ?: return super.show(listener, onDismiss)
        // The dismiss and reward callbacks are stored on this object, because the unit's display,
        // hide and reward events come back here through the delegate methods.
        currentOnDismiss = onDismiss
        earnedRewardListener = listener
        shownUnit = unit
        mAdNetwork = unit.adNetwork
        rewardedAdsListener.onDebugCurrentAdShow(loaded.map { it.unitKey }, loaded.map { it.adNetwork },
            loaded.map { it.loadedRevenue.toFloat() })
        // The unit gets an empty dismiss callback; dismissal is left to the callback stored on
        // this object.
        unit.show(listener) {}
    }

    /**
     * Empty until a unit has been shown.
     */
    override fun getAdUnitId(): String = shownUnit?.unitKey.orEmpty()

    override fun maxAdUnitId() = shownUnit?.maxAdUnitId()

    /** Its units load, and retry, by themselves. */
    override fun processAdLoadFailed(error: MaxError) = Unit

    /** The shown unit caches again by itself. */
    override fun onAdClosed() = Unit

    override fun disable() {
        super.disable()
        units.forEach { it.disable() }
    }

    override fun killObject() {
        super.killObject()
        units.forEach { it.killObject() }
    }

    override fun onUnitLoaded(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        // Reports the unit, not this object, as the loaded ad, with no calculated CPM and the
        // unit's own CPM.
        rewardedAdsListener.onLoaded(unit, ad.revenue, unit.unitKey, isWaterfall, null, unit.adUnitCpm)
        rewardedAdsListener.onAdIsReady(unit.adNetwork)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
        // Any unit's load counts as a finished load, so this can fire once per unit.
        adSpendListener?.onAdLoadFinished(true)
    }

    override fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnit, key: String, error: MaxError) {
        // The flag after the key is always false, so no unit's failure is reported as final.
        rewardedAdsListener.onFailedToLoad(unit, error.message, key, false, isWaterfall, null, unit.adUnitCpm)
        // Not-ready goes out only when no unit still holds a loaded ad. If a floor unit fails
        // while the no-floor unit is loaded, only onFailedToLoad is sent.
        if (!isLoaded()) {
            rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork)
            adSpendListener?.onAdLoadFinished(false)
        }
    }

    override fun onUnitDisplayed(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) = onAdDisplayedInternal(ad)

    override fun onUnitFailedToDisplay(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, error: MaxError) =
        onAdDisplayFailedInternal(ad, error)

    override fun onUnitClicked(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) = onAdClickedInternal(ad)

    override fun onUnitHidden(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) = onAdHiddenInternal(ad)

    /** The unit has sent the ROAS postback already. */
    override fun onUnitRevenuePaid(unit: TTPDynamicRewardedAdUnit, ad: MaxAd) {
        // Revenue is reported as this object's, with the ILRD ad unit id set to the unit's key.
        rewardedAdsListener.onAdRevenuePaid(this, createILRDData(ad).apply { setAdUnitId(unit.unitKey) })
    }

    override fun onUnitRewardedUser(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, reward: MaxReward) =
        onUserRewardedInternal(ad, reward)

    override val tag: String get() = TAG
}
