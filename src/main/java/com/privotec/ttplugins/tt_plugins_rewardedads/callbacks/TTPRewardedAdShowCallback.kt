/*
 * Listener for events while a rewarded ad is shown, from display to reward and dismissal.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

import org.json.JSONObject

interface TTPRewardedAdShowCallback {
    fun onAdShowedFullScreenContent(adNetwork: String, location: String)
    fun onAdImpression(adNetwork: String)
    /**
     * Passes the paid-event data as a raw JSONObject instead of typed arguments.
     */
    fun onPaidEvent(ilrdParams: JSONObject)
    fun onAdDismissedFullScreenContent(adNetwork: String, location: String)
    fun onAdFailedToShowFullScreenContent(adNetwork: String, adError: String, location: String)
    fun onAdClicked(adNetwork: String)
    fun onUserEarnedReward(rewardAmount: Int, rewardType: String, adNetwork : String)
}
