/*
 * Callbacks each dynamic interstitial unit makes to the object that runs it, one for each MAX
 * event. Every callback passes the unit itself, so one delegate can serve many units. A load
 * failure also carries the key that failed.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/** Hears the events of the dynamic interstitial units it runs. */
interface TTPDynamicInterstitialAdUnitDelegate {
    fun onUnitLoaded(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)
    fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnit, key: String, error: MaxError)
    fun onUnitDisplayed(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)
    fun onUnitFailedToDisplay(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd, error: MaxError)
    fun onUnitClicked(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)
    fun onUnitHidden(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)
    fun onUnitRevenuePaid(unit: TTPDynamicInterstitialAdUnit, ad: MaxAd)
}
