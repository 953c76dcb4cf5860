/*
 * Listener for caching progress of a rewarded ad, keyed by location.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

interface TTPRewardedAdCachingCallback {
    fun cachingStarted(location: String)
    fun cachingFinished(location: String)
    fun cachingFailedToStart(location: String)
}
