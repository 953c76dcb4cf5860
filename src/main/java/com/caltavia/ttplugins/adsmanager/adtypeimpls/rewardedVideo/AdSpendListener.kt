/*
 * Rewarded ads here pass false on failed or exhausted loads, and true when a unit loads.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

/** Told by a rewarded ad when its load ends and when it has been spent (closed or failed to show). */
interface AdSpendListener {
    fun onAdLoadFinished(isLoaded: Boolean)
    fun onAdSpent()
}
