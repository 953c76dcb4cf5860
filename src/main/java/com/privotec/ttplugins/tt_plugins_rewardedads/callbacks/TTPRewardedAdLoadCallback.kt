/*
 * Listener for whether a rewarded ad loaded or failed, plus a revenue value as a Double.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

interface TTPRewardedAdLoadCallback {
    fun onAdFailedToLoad(error: String, adNetwork: String, location: String)
    fun onAdLoaded(adNetwork: String, location: String)
    fun onAdRevenueReceived(revenue: Double)
}
