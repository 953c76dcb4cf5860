/*
 * Adapts an interstitial manager obtained from the ads manager service to the interstitial
 * provider interface, and turns that manager's callbacks into listener events and analytics
 * reports. Construction fetches TTPAdsManager from the service map and registers this object as
 * the manager's listener, so load, show, click, close and revenue callbacks all come back into
 * this class. The show calls store the location and rv mode in a shared AdEventTracker before
 * triggering display, and later callbacks read that tracker. Load results and ad requests go to
 * the ad provider as reports, while user-facing events go to the optional events listener and are
 * dropped while it is unset.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdEventReporter
import com.caltavia.ttplugins.adproviders.AdEventTracker
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider

/**
 * The service map is used only during construction. The ad provider receives every loaded-info,
 * ready, request and debug report sent from here.
 */
class AdmobInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProviderImpl) :
    TTPInterstitialsProvider, TTPInterstitialAdListener {
    private val adType = TTPAdType.INTERSTITIALS
    /**
     * Holds the location and rv mode from the most recent show call, so show logging and ILRD,
     * revenue and show-failure tracking describe the ad that was last requested for display.
     */
    private val adParams: AdEventTracker
    /**
     * Stays null until setListener is called. Every forwarding call uses a safe call, so events
     * that arrive before registration are dropped without error.
     */
    var eventsListener: TTPInterstitialEventsListener? = null
    private val interstitialManager: TTPInterstitialManager

    init {
        val adsManager: TTPAdsManager = serviceMap.getService(
            TTPAdsManager::class.java
        )
        // Passing this makes the manager report load, show and revenue outcomes through the
        // TTPInterstitialAdListener overrides below.
        interstitialManager = adsManager.createInterstitialManager(this)
        adParams = AdEventTracker(serviceMap, adType)
    }

    override fun loaded(): Boolean {
        return interstitialManager.isLoaded
    }

    override fun startCaching() {
        interstitialManager.startCaching()
    }

    override fun show(location: String) {
        // Location and mode are written before show() so that the onShown callback and the
        // tracking it triggers read values for this display and not for the previous one.
        adParams.adLocation = location
        adParams.rvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        interstitialManager.show()
    }

    override fun show(
        location: String,
        rvMode: TTPInterstitialRvMode?
    ) {
        // A null rv mode is stored as given. The single-argument overload instead always stores
        // TTP_INTER_NORMAL.
        adParams.adLocation = location
        adParams.rvMode = rvMode
        interstitialManager.show()
    }

    override fun setConfiguration(mode: TTPInterMode) {
        interstitialManager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        eventsListener = listener
    }

    /**
     * Readiness notices only reach the listener, with no analytics report. The not-ready case
     * swaps the argument order, so the network name comes first for the listener.
     */
    override fun onAdIsReady(adNetworkName: String) {
        eventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        eventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        eventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        eventsListener?.onAdClosed(ad.adNetwork)
    }

    /**
     * Load info is always sent. A failed ready event is sent only when isExhaustedInterstitial is
     * true, so other load failures produce no ready event here.
     */
    override fun onFailedToLoad(ad: TTPAd, errorMessage: String,
                                eventsAdUnitId: String?,
                                isExhaustedInterstitial: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:" + errorMessage)

        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, eventsAdUnitId)
        if (isExhaustedInterstitial) {
            AdEventReporter.sendAdReadyEvent(
                adProvider,
                false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                null
            )
        }
    }

    /**
     * Unlike the overload above, this passes null as the ad unit id to sendAdLoadedInfo and forwards
     * the ad unit id into the ready event together with the calculated and ad-unit CPMs.
     */
    override fun onFailedToLoad(ad: TTPAd, errorMessage: String,
                                eventsAdUnitId: String?,
                                isExhaustedInterstitial: Boolean, calculatedCPM: Double?, adUnitCPM: Double?) {
        Log.d(TAG, "onAdFailedToLoad:" + errorMessage)

        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
        if (isExhaustedInterstitial) {
            adProvider.sendAdReadyEvent(
                false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                eventsAdUnitId, calculatedCPM, adUnitCPM
            )
        }
    }

    /**
     * Every load is reported to sendAdLoadedInfo, but the ad unit id is passed there only when
     * shouldTrackAsAdValuePaid is set. The ready event is always sent with success=true, the revenue
     * and the ad unit id.
     */
    override fun onLoaded(ad: TTPAd, revenue: Double?, eventsAdUnitId: String?,
                          shouldTrackAsAdValuePaid: Boolean) {
        adProvider.sendAdLoadedInfo(
            adType,
            ad.adapterResponseInfo,
            if (shouldTrackAsAdValuePaid) eventsAdUnitId else null
        )

        AdEventReporter.sendAdReadyEvent(
            adProvider,
            true,
            ad.adNetwork,
            adType,
            ad,
            revenue,
            null,
            eventsAdUnitId
        )
    }

    /**
     * Same flow as the overload above, but the ready event goes through
     * adProvider.sendAdReadyEvent so the calculated and ad-unit CPMs are sent along with it.
     */
    override fun onLoaded(ad: TTPAd, revenue: Double?, eventsAdUnitId: String?,
                          shouldTrackAsAdValuePaid: Boolean, calculatedCPM:Double?, adUnitCPM:Double?) {
        adProvider.sendAdLoadedInfo(
            adType,
            ad.adapterResponseInfo,
            if (shouldTrackAsAdValuePaid) eventsAdUnitId else null
        )

        adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            revenue,
            null,
            eventsAdUnitId,calculatedCPM,adUnitCPM
        )
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        // These logs read interstitialManager.shownInterstitial rather than the ad argument. Only
        // the listener call at the end uses ad.adNetwork.
        Log.d(AD_TAG, "onAdShown:location=" + adParams.adLocation)

        Log.d(
            AD_TAG,
            "local log - adShow , params - " + adParams.adShowParams(
                interstitialManager.shownInterstitial
            )
        )
        Log.d(
            AD_TAG,
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                adParams.adImpressionParams(interstitialManager.shownInterstitial, null)
            )
        )

        eventsListener?.onAdShown(ad.adNetwork)
    }

    /**
     * Delegates with a null ad unit id, so both shorter overloads end in the same logging and
     * tracking path.
     */
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adUnitId: String?
    ) {
        // The tracker adds the stored show location and rv mode to the ILRD data it records.
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        adParams.trackIlrdData(ad, ilrdData, adUnitId)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adUnitId: String?,
        calculatedCPM:Double?,
        adUnitCPM:Double?
    ) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        // Same as the three-argument overload, but the calculated and ad-unit CPMs are passed
        // through to the tracker.
        adParams.trackIlrdData(ad, ilrdData, adUnitId, calculatedCPM, adUnitCPM)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String, calculatedCPM:Double?, adUnitCPM:Double?) {
        // Each request report is tagged with the interstitial ad type. The caller's request id is
        // passed unchanged.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, calculatedCPM, adUnitCPM)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        // Requests without CPM data report both CPM values as null, so the provider gets one
        // request-event shape either way.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, null,null)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Kotlin skips a safe call's arguments when the receiver is null, so buildIlrdEvent runs
        // only while a listener is registered. Nothing is sent to the ad provider here.
        eventsListener?.onILRD(
            adParams.buildIlrdEvent(
                ilrdData,
                ad.adNetwork
            )
        )
    }

    override fun disableAd() {
        // Only forwards to the listener. The manager and caching state are left untouched.
        eventsListener?.disableAd()
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:$revenue")
        eventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onShowFailed(
        ad: TTPAd,
        error: String?,
        eCPM: String?
    ) {
        Log.d(
            TAG,
            "onAdFailedToShowFullScreenContent: $error"
        )

        // The failure is tracked before the listener is notified, and tracking happens even when
        // no listener is set. The second tracker argument is always null from this call site.
        adParams.trackShowFailed(adType, null, error, eCPM)
        eventsListener?.onAdFailedToShow(ad.adNetwork, error)
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String?>,
        adProviders: List<String?>,
        revenues: List<Double?>
    ) {
        // The lists are passed through unchanged, with a fixed "INTERSTITIAL" label that tells the
        // provider which ad format the snapshot describes.
        adProvider.sendDebugCurrentAdShowEvent(
            adUnitIds,
            adProviders,
            revenues,
            "INTERSTITIAL"
        )
    }

    companion object {
        /**
         * TAG marks lifecycle callback logs, and AD_TAG marks the show-location and parameter logs
         * written in onShown.
         */
        private const val TAG: String = "AdmobInterstitialsProvider"
        private const val AD_TAG: String = "TTPInterstitialAd"
    }
}
