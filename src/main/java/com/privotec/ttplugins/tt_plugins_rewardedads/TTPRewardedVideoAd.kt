/*
 * Wraps a rewarded-ads provider for one key and location, and tracks a status that is guarded by
 * this instance's lock. cacheAdIfNeeded starts a load through cacheAd, which reports
 * cachingStarted, sets Caching and asks the provider to load. The listener installed in init then
 * sets Cached on a successful load, or NotCached on a load failure, a show failure or a close. It
 * also forwards each event to the load, show or caching callback. show hands the provider's show
 * call to the activity's UI thread.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import org.json.JSONObject

class TTPRewardedVideoAd(var key: String, private val location: String, private val rewardedAdsProvider: TTPRewardedAdsProvider, private val rewardedAdLoadCallback: TTPRewardedAdLoadCallback, private val rewardedAdShowCallback: TTPRewardedAdShowCallback, private val rewardedAdCachingCallback: TTPRewardedAdCachingCallback) {
    companion object {
        private const val TAG = "TTPRewardedVideoAd"
    }

    /**
     * Set by onAdLoaded and reused by onAdFailedToShow, whose event carries no network name; null
     * until the first load succeeds.
     */
    var adNetwork: String? = null
    /**
     * Written only inside blocks synchronized on this instance; cached() and cacheAdIfNeeded read
     * it under the same lock.
     */
    private var status= TTPRewardedAdsStatus.NotCached

    /**
     * Its only caller, cacheAdIfNeeded, already holds the lock, so the nested synchronized block
     * re-enters it; cachingStarted fires before the status changes and before loadAd.
     */
    private fun cacheAd() {
        Log.d(TAG, "cacheAd:")

        rewardedAdCachingCallback.cachingStarted(location)

        synchronized(this) {
            status = TTPRewardedAdsStatus.Caching
        }

        rewardedAdsProvider.loadAd(key)
    }

    /**
     * Takes no lock of its own; its caller cacheAdIfNeeded holds it.
     */
    private fun caching(): Boolean {
        return status == TTPRewardedAdsStatus.Caching
    }

    /**
     * An empty key and the literal "disable" are treated alike, as no key.
     */
    private fun keyIsEmpty(): Boolean {
        return TextUtils.isEmpty(key) || key == "disable"
    }

    /**
     * True if either check fails: for example, status Cached while the provider reports loaded()
     * false still counts as not cached, which allows a reload.
     */
    private fun notCached(): Boolean {
        return !rewardedAdsProvider.loaded() || !cached()
    }

    /**
     * A missing key reports cachingFailedToStart and stops. Otherwise a load starts only when the
     * ad is not cached and no load is in flight, so repeated calls during Caching do nothing.
     */
    @Synchronized
    fun cacheAdIfNeeded() {
        Log.d(TAG, "cacheAdIfNeeded::notCached=${notCached()} caching=${caching()}")

        if(keyIsEmpty()) {
            Log.d(TAG, "Missing rewarded ads key - ad will not load")
            rewardedAdCachingCallback.cachingFailedToStart(location)

            return
        }

        if(notCached() && !caching()) {
            cacheAd()
        }
    }

    @Synchronized
    fun cached(): Boolean {
        return status == TTPRewardedAdsStatus.Cached
    }

    /**
     * Asks the provider directly, while cached() reflects only the status set by listener events.
     */
    fun loaded(): Boolean {
        return rewardedAdsProvider.loaded()
    }

    init {
        Log.d(TAG, "init:key=$key")

        // On both load outcomes, cachingFinished is reported before the load callback.
        rewardedAdsProvider.setListener(object: TTPInterstitialsListener {
            override fun onAdClicked(adNetwork: String) {
                rewardedAdShowCallback.onAdClicked(adNetwork)
            }

            override fun onAdClosed(adNetwork: String) {
                Log.d(TAG, "onAdClosed:location=${location}")

                // The label is needed because a plain this here is the listener object, which
                // would not share the lock used by cached() and cacheAdIfNeeded.
                synchronized(this@TTPRewardedVideoAd) {
                    // Going back to NotCached lets the next cacheAdIfNeeded start a fresh load.
                    status = TTPRewardedAdsStatus.NotCached
                }

                rewardedAdShowCallback.onAdDismissedFullScreenContent(adNetwork, location)
            }

            override fun onAdFailedToLoad(adNetwork: String, loadAdError: String) {
                Log.d(TAG, "onAdFailedToLoad:$loadAdError location=$location")

                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.NotCached
                }

                rewardedAdCachingCallback.cachingFinished(location)
                rewardedAdLoadCallback.onAdFailedToLoad(loadAdError, adNetwork, location)
            }

            override fun onAdFailedToShow(adError: String) {
                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.NotCached
                }

                rewardedAdShowCallback.onAdFailedToShowFullScreenContent(adNetwork, adError, location)
            }

            override fun onAdImpression(adNetwork: String) {
                rewardedAdShowCallback.onAdImpression(adNetwork)
            }

            override fun onAdLoaded(adNetwork: String) {
                Log.d(TAG, "onAdLoaded:location=$location")
                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.Cached
                }

                this@TTPRewardedVideoAd.adNetwork = adNetwork

                rewardedAdCachingCallback.cachingFinished(location)
                rewardedAdLoadCallback.onAdLoaded(adNetwork, location)
            }

            override fun onAdRevenueReceived(revenue: Double) {
                Log.d(TAG, "onAdRevenueReceived:$revenue")
                rewardedAdLoadCallback.onAdRevenueReceived(revenue)
            }

            override fun onAdShown(adNetwork: String) {
                Log.d(TAG, "onAdShown:location=$location")
                Log.d(TAG, "local log - adShow , params - " + rewardedAdsProvider.adShowEventParameters)
                Log.d(TAG, String.format("local log - %s , params - %s", "custom_ad_impression", rewardedAdsProvider.createFirebaseAdImpressionEvent()))
                rewardedAdShowCallback.onAdShowedFullScreenContent(adNetwork, location)
            }

            override fun onILRD(ilrdParams: JSONObject) {
                rewardedAdShowCallback.onPaidEvent(ilrdParams)
            }
        })

        // This lambda form of setListener registers the reward handler, which forwards amount,
        // type and network to onUserEarnedReward.
        rewardedAdsProvider.setListener { amount, type, adNetwork ->
            rewardedAdShowCallback.onUserEarnedReward(amount, type!!, adNetwork!!)
        }
    }

    /**
     * The location parameter shadows the constructor's location; only the parameter reaches the
     * provider, while callbacks keep reporting the constructor's value.
     */
    fun show(activity: Activity, location: String) {
        Log.d(TAG, "show:location=$location")

        // runOnUiThread posts the call when invoked off the UI thread and runs it at once when
        // already on it.
        activity.runOnUiThread {
            rewardedAdsProvider.show(location)
        }
    }
}
