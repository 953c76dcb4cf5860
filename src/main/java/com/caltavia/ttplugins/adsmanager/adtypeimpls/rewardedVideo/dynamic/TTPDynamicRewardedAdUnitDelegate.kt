/*
 * Each callback carries the reporting unit, so one delegate can tell several units apart; the
 * dynamic rewarded ad passes these on to its listener and base handlers. A failure also carries
 * the key that failed.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward

/** Hears the events of the dynamic rewarded units it runs. */
interface TTPDynamicRewardedAdUnitDelegate {
    fun onUnitLoaded(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnit, key: String, error: MaxError)
    fun onUnitDisplayed(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitFailedToDisplay(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, error: MaxError)
    fun onUnitClicked(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitHidden(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitRevenuePaid(unit: TTPDynamicRewardedAdUnit, ad: MaxAd)
    fun onUnitRewardedUser(unit: TTPDynamicRewardedAdUnit, ad: MaxAd, reward: MaxReward)
}
