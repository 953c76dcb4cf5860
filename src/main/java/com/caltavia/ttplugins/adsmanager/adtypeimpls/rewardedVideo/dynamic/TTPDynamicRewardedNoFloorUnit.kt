/*
 * Rewarded unit that loads its key with no floor and no collector tracking, leaving MAX
 * auto-retries on. Each load failure notifies unitDelegate and schedules another startCaching
 * through cacheAdWithDelay. Success, display and reward handling come from the base class.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import kotlin.Pair

/**
 * Dynamic mode rewarded ad unit for no-floor backups.
 * Loads immediately without any floor/Amazon parameters.
 * On failure, retries after the caching delay.
 */
class TTPDynamicRewardedNoFloorUnit(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsListener: TTPRewardedAdsListener,
    key: String,
    amazonExtras: Pair<String, *>?,
    unitDelegate: TTPDynamicRewardedAdUnitDelegate
) : TTPDynamicRewardedAdUnit(serviceMap, rewardedAdsListener, key, amazonExtras, null, unitDelegate) {

    companion object {
        private const val TAG = "TTPDynamicRewardedNoFloorUnit"
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching key=$unitKey")
        // No floor or CPM values are passed, and with no collector, no row is opened for this
        // request.
        loadAdWithKey(unitKey, disableAutoRetries = false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "processAdLoadFailed: error=${error.message}")
        unitDelegate?.onUnitFailedToLoad(this, unitKey, error)
        // Retrying through startCaching repeats the same unrestricted load after the delay.
        cacheAdWithDelay { startCaching() }
    }

    override val tag: String
        get() = TAG
}
