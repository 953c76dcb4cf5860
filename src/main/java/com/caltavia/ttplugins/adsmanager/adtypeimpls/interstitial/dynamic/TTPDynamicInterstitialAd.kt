/*
 * Runs several MAX ad units as one interstitial for the dynamic mode. Each floor unit and the
 * no-floor unit report to this object as their delegate, and it turns those events into
 * interstitial listener calls, passing the unit itself as the ad. loadAd starts every unit only
 * once; later calls only replace the stored callback, which then fires on every unit load. show
 * picks the loaded unit with the highest loadedRevenue and keeps its dismiss callback, which the
 * hidden and failed-display events run before that unit caches again.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * The interstitial of the dynamic mode: a unit per floor ad unit, each loading at the coordinator's floor, beside
 * a unit with no floor. Each unit keeps itself loaded; a show takes the loaded unit with the best revenue, which
 * loads again once it is over. The units' events reach the interstitial listener.
 */
class TTPDynamicInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    interstitialListener: TTPInterstitialAdListener,
    floorAdUnits: List<String>,
    noFloorAdUnit: String,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector,
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, null), TTPDynamicInterstitialAdUnitDelegate {

    companion object {
        private const val TAG = "TTPDynamicInterstitialAd"
    }

    override val tag: String get() = TAG

    /**
     * Floor units come first and the no-floor unit last; maxByOrNull keeps the first of equal
     * revenues, so on a tie the earliest floor unit wins.
     */
    private val units: List<TTPDynamicInterstitialAdUnit> = floorAdUnits.map {
        TTPDynamicInterstitialFloorUnit(serviceMap, interstitialListener, it, null, collector, coordinator, this)
    } + TTPDynamicInterstitialNoFloorUnit(serviceMap, interstitialListener, noFloorAdUnit, null, this)
    private var started = false

    /**
     * Recomputed on every read, so two reads can differ if a unit loads in between.
     */
    private val loadedUnits get() = units.filter { it.isLoaded() }
    private fun bestUnit() = loadedUnits.maxByOrNull { it.loadedRevenue }

    /**
     * Empty when no unit is loaded.
     */
    override fun getAdUnitId(): String = bestUnit()?.unitKey.orEmpty()

    /** Starts the units once; they reload themselves after a failure or a show. */
    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        // Stored even after the start, so later unit loads report to the newest caller.
        currentLoadingCallback = onLoadingFinished
        if (started) return
        started = true
        units.forEach { it.startCaching() }
    }

    /** Never called: this ad loads nothing of its own. */
    override fun processAdLoadFailed(error: MaxError) {}

    override fun isLoaded(): Boolean = units.any { it.isLoaded() }

    override fun show(onDismiss: () -> Unit) {
        // With no loaded unit, onDismiss runs at once, so the caller's after-show step still
        // happens.
        val unit = bestUnit() ?: return onDismiss()
        val loaded = loadedUnits
        // The three lists follow the same order, so index i describes a single unit.
        interstitialListener.onDebugCurrentAdShow(loaded.map { it.unitKey }, loaded.map { it.adNetwork }, loaded.map { it.loadedRevenue })
        // Records the chosen unit's network for the base ad before the show starts.
        mAdNetwork = unit.adNetwork
        currentOnDismiss = onDismiss
        unit.show(onDismiss)
    }

    override fun disable() {
        super.disable()
        // The base ad is disabled before its units are.
        units.forEach { it.disable() }
    }

    override fun onUnitLoaded(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        interstitialListener.onLoaded(unit, ad.revenue, unit.eventsAdUnitId, false, null, unit.adUnitCpm)
        interstitialListener.onAdIsReady(unit.adNetwork)
        // Fires true on every unit load, not only the first one.
        currentLoadingCallback?.invoke(true)
    }

    override fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnit, key: String, error: MaxError) {
        // Forwards the key the unit reported, which can differ from the unit's own unitKey.
        interstitialListener.onFailedToLoad(unit, error.message, key, false, null, unit.adUnitCpm)
    }

    override fun onUnitDisplayed(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        // ILRD data is sent on display, tagged with the unit's key as its ad unit id.
        interstitialListener.onILRDDataReceived(unit, unitILRDData(unit, ad), unit.eventsAdUnitId, null, unit.adUnitCpm)
        interstitialListener.onShown(unit)
    }

    override fun onUnitFailedToDisplay(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd, error: MaxError) {
        interstitialListener.onShowFailed(unit, error.message, null)
        // The dismiss callback runs before the unit reloads, so the manager's follow-up runs
        // first.
        currentOnDismiss?.invoke()
        unit.startCaching()
    }

    override fun onUnitClicked(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        interstitialListener.onClick(unit)
    }

    override fun onUnitHidden(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        // The dismiss callback runs before onClosed reaches the listener.
        currentOnDismiss?.invoke()
        interstitialListener.onClosed(unit)
        unit.startCaching()
    }

    override fun onUnitRevenuePaid(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) {
        interstitialListener.onAdRevenuePaid(unit, unitILRDData(unit, ad))
    }

    /**
     * createILRDData comes from the base class; its ad unit id is then overwritten with the unit's
     * key.
     */
    private fun unitILRDData(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd) =
        createILRDData(ad).apply { setAdUnitId(unit.unitKey) }
}
