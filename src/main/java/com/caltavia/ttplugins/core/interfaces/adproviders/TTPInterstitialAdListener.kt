/*
 * Callbacks that an interstitial ad sends back to its provider over one ad's life: the ad request,
 * then a load or a load failure, readiness, show, click and close, and revenue data. Several
 * events come as two or three overloads. The longer forms add the calculated and ad-unit CPMs,
 * both nullable, and the ILRD forms may also add the events ad unit id.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** What an interstitial ad tells its provider: load, show and revenue events, and the ad requests it makes. */
interface TTPInterstitialAdListener {
    fun onAdIsReady(adNetworkName: String)
    fun onAdIsNotReady(message: String, adNetwork: String)
    fun onClick(ad: TTPAd)
    fun onClosed(ad: TTPAd)
    fun onShown(ad: TTPAd)
    fun onFailedToLoad(ad: TTPAd, error: String, eventsAdUnitId: String?, isExhaustedInterstitial: Boolean)
    fun onFailedToLoad(ad: TTPAd, error: String, eventsAdUnitId: String?, isExhaustedInterstitial: Boolean,
                       calculatedCPM: Double?, adUnitCPM: Double?)
    fun onLoaded(ad: TTPAd, revenue: Double?, eventsAdUnitId: String?, shouldTrackAsAdValuePaid: Boolean)
    fun onLoaded(ad: TTPAd, revenue: Double?, eventsAdUnitId: String?, shouldTrackAsAdValuePaid: Boolean,
                 calculatedCPM: Double?, adUnitCPM: Double?)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, eventsAdUnitId: String?)
    fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, eventsAdUnitId: String?, calculatedCPM: Double?, adUnitCPM: Double?)
    /**
     * The ad unit id may be null, but the request id may not.
     */
    fun sendAdRequest(adUnitId: String?, adRequestId: String, calculatedCPM: Double?, adUnitCPM: Double?)
    fun sendAdRequest(adUnitId: String?, adRequestId: String)
    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
    fun disableAd()
    fun onAdRevenueReceived(revenue: Double)
    /**
     * Unlike the rewarded listener's form, the third argument here is a nullable eCPM string, not
     * an ad unit id.
     */
    fun onShowFailed(ad: TTPAd, error: String?, eCPM: String?)
    /**
     * Revenues here are Doubles, while the rewarded listener's debug call takes Floats.
     */
    fun onDebugCurrentAdShow(adUnitIds: List<String?>, adProviders: List<String?>, revenues: List<Double?>)
}
