/*
 * Adapts a rewarded-video manager's callbacks into the app's rewarded-ad events. The class is both
 * the provider that callers drive (show, startCaching, setConfiguration) and the listener the
 * manager reports back to. Load, request and failure results go to adProvider or AdEventReporter,
 * while show, click and close results go to the events listener. A shared AdEventTracker carries
 * the show location and tracks ILRD data. Separately, the first eCPM seen is persisted in local
 * storage and sent once as an analytics user property.
 */
package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdEventReporter
import com.caltavia.ttplugins.adproviders.AdEventTracker
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import kotlin.math.roundToInt

/**
 * It passes itself to createRewardedVideoManager, so every manager callback lands in the override
 * methods below.
 */
class AdmobRewardedAdsProvider(serviceMap: TTPServiceManager.ServiceMap, val adProvider: TTPAdProviderImpl) : TTPRewardedAdsProvider, TTPRewardedAdsListener {
    /**
     * Stays null until setListener is called, and every forward uses a safe call, so events raised
     * before then are dropped.
     */
    private var listener: TTPRewardedVideoEventsListener? = null
    /**
     * Can be reset to null by setRewardListener, which silences reward notifications without
     * affecting other events.
     */
    private var rewardListener: TTPEarnedRewardListener? = null
    val rewardedVideoManager: TTPRewardedVideoManager

    private val localStorage: TTPLocalStorage
    private val analytics: Analytics?

    private val adType = TTPAdType.REWARDED_ADS

    /**
     * Shared state between show and the later callbacks: show writes adLocation, and onShown,
     * onClosed and onShowFailed read it, so they report the location of the most recent show call.
     */
    private val adState = AdEventTracker(serviceMap, adType)
    /**
     * Becomes true once the eCPM property has been handled, either from storage in init or from
     * the first revenue callback, and it is never reset.
     */
    private var ecpmSent = false

    init {
        rewardedVideoManager = serviceMap.getService<TTPAdsManager>(TTPAdsManager::class.java).createRewardedVideoManager(this)

        localStorage = serviceMap.getService(TTPLocalStorage::class.java)
        analytics = serviceMap.getService(Analytics::class.java)

        // ecpm
        val adECPM = localStorage.getFloat("ttpFirstAdECPM", -1f).let { if (it == -1f) null else it }

        // A stored -1 acts as the "nothing stored" marker, so a real value of exactly -1 is
        // treated as absent. For example, a stored 2.5 is sent as "3", because roundToInt rounds
        // ties upward.
        adECPM?.let {
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$it")
            analytics?.setUserProperties(hashMapOf("adECPM" to it.roundToInt().toString()))
            // Set even when analytics is null, so a later revenue callback will not overwrite the
            // stored value.
            ecpmSent = true
        }
    }

    private fun notifyUserEarnedReward(amount: Int, type: String, name: String) {
        rewardListener?.onUserEarnedReward(amount, type, name)
    }

    override fun disableAd() {
        listener?.disableAd()
    }

    override fun loaded(): Boolean {
        return rewardedVideoManager.isLoaded;
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        listener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        listener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        listener?.onILRD(adState.buildIlrdEvent(ilrdData, ad.adNetwork))
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("AdmobRewardedAdsProvider", "onAdRevenueReceived:$revenue")
        listener?.onAdRevenueReceived(revenue)

        // ecpm
        // Only the first revenue callback in the provider's lifetime is stored, and only when no
        // value was loaded in init. Later revenues are forwarded but do not change the property.
        if (!ecpmSent) {
            // Revenue per impression times 1000 gives the eCPM. For example, 0.0042 becomes 4.2,
            // which is stored and sent as "4".
            val value = revenue.toFloat() * 1000
            // Persisting the value lets the next construction's init send it straight away.
            localStorage.setFloat("ttpFirstAdECPM", value)
            ecpmSent = true

            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$value")
            analytics?.setUserProperties(hashMapOf("adECPM" to value.roundToInt().toString()))
        }
    }

    override fun onClick(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdClicked")
        listener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdDismissedFullScreenContent")
        // Reports the location from the latest show call, not one captured per ad.
        listener?.onAdClosed(ad.adNetwork, adState.adLocation)
    }

    override fun onDebugCurrentAdShow(adUnitIds: MutableList<String>, adProviders: MutableList<String>, revenues: MutableList<Float?>) {
        // The fixed format tag marks this debug event as coming from rewarded video.
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "REWARDED_VIDEO")
    }

    /**
     * Overload without the CPMs. The ad unit id is passed on only when the failure comes from a
     * waterfall.
     */
    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isExhausted: Boolean, isWaterfall: Boolean) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")

        // Load info is sent for every failure, but an ad-ready event with the error is sent only
        // when no ad unit is left to try.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isWaterfall) adUnitId else null)
        if (isExhausted) {
            AdEventReporter.sendAdReadyEvent(adProvider, false, ad.adNetwork, adType, ad, null, errorMessage, null)
        }

    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isExhausted: Boolean, isWaterfall: Boolean, calculatedCpm: Double?, adUnitCpm: Double?) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")

        // Unlike the overload above, this one never passes the ad unit id, even for a waterfall.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
        if (isExhausted) {
            // Unlike the shorter overload, this one passes the ad unit id and both CPMs to the
            // ready event, and it calls adProvider directly instead of AdEventReporter.
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, adUnitId, calculatedCpm, adUnitCpm)
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Forwards with a null ad unit id, so both overloads share one tracking path.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d("AdmobRewardedAdsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")
        // The shorter overloads reach this call with a null ad unit id.
        adState.trackIlrdData(ad, ilrdData, adUnitId)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, calculatedCpm: Double?, adUnitCpm: Double?) {
        Log.d("AdmobRewardedAdsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")
        adState.trackIlrdData(ad, ilrdData, adUnitId, calculatedCpm, adUnitCpm)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean) {
        // Only a waterfall passes the ad unit id as the third argument. Other loads send null
        // there.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isWaterfall) adUnitId else null)
        // The ready event carries the ad unit id whether or not the load came from a waterfall,
        // though the loaded info above gets it only for a waterfall.
        AdEventReporter.sendAdReadyEvent(adProvider, true, ad.adNetwork, adType, ad, revenue, null, adUnitId)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean, calculatedCpm: Double?, adUnitCpm: Double?) {
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (isWaterfall) adUnitId else null)
        // This is the same sequence as the overload above, with both CPMs added to the ready
        // event.
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId, calculatedCpm, adUnitCpm)
    }

    override fun onShowFailed(ad: TTPAd, adUnitId: String?, error: String?) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToShowFullScreenContent: $adUnitId")
        // The failure is tracked before the listener hears of it, and the location reported is the
        // one from the last show call.
        adState.trackShowFailed(adType, adUnitId, error)

        listener?.onAdFailedToShow(ad.adNetwork, adUnitId, adState.adLocation)
    }

    override fun onShown(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdShowedFullScreenContent")

        Log.d(
            "TTPRewardedVideoAd",
            "onAdShown:location=${adState.adLocation}"
        )

        Log.d(
            "TTPRewardedVideoAd",
            "local log - adShow , params - ${adState.adShowParams(rewardedVideoManager.shownRewardedAd)}"
        )

        // The impression params are only written to the log; the listener receives just the
        // network and location.
        var eventMsg = String.format(
            "local log - %s , params - %s",
            "custom_ad_impression",
            adState.adImpressionParams(rewardedVideoManager.shownRewardedAd, null)
        )

        Log.d(
            "TTPRewardedVideoAd", eventMsg
        )

        listener?.onAdShown(ad.adNetwork, adState.adLocation)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        // Requests without CPM data send nulls for both CPM values.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, null, null)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String, calculatedCpm: Double?, adUnitCpm: Double?) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, calculatedCpm, adUnitCpm)
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        this.listener = listener
    }

    override fun setRewardListener(rewardListener: TTPEarnedRewardListener?) {
        this.rewardListener = rewardListener
    }

    override fun show(location: String) {
        // The location must be set before the manager's show, because the later show, close and
        // failure callbacks read it from adState. Clearing ad keeps the previous show's ad from
        // carrying over.
        adState.adLocation = location
        adState.ad = null
        // The reward lambda reads rewardListener only when the reward arrives, so a listener set
        // after show still receives it.
        rewardedVideoManager.show { amount, type, name ->
            notifyUserEarnedReward(amount, type, name);
        }
    }

    override fun startCaching() {
        // Load outcomes come back through onLoaded or onFailedToLoad, and readiness through
        // onAdIsReady or onAdIsNotReady.
        rewardedVideoManager.startCaching()
    }
}
