/*
 * Lists the states a rewarded ad can move through while it is cached and shown.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

enum class TTPRewardedAdsStatus {
    NotCached,
    Cached,
    Caching,
    Showing
}
