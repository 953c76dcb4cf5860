/*
 * Keeps one rewarded video ad per named location, loads them one at a time through a queue and
 * shows them on request. Construction reads the default key and any extra locations from
 * configuration, creates a TTPRewardedVideoAd for each one and queues it, and registers
 * connectivity and app-lifecycle listeners. Nothing loads until startCaching sets readyToCache.
 * From then on, cacheNextLocation takes one queued location and asks its ad to load. The ad
 * reports back through the caching callbacks, which switch the caching flag on and off. A
 * successful show blocks foreground caching until setNotShowing is called, and pausing the app
 * cancels any pending delayed-caching timers.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONArray

class TTPRewardedVideoAdsManager(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsServiceImpl: TTPRewardedAdsServiceImpl
) : TTPRewardedAdCachingCallback {
    /**
     * Last known connectivity state. Caching and showing are also allowed offline if the provider
     * says it can cache or show without internet.
     */
    private var connected: Boolean
    private val adProvider: TTPAdProvider
    private val appInfo: TTPAppInfo
    private var activity: Activity
    private var rewardedAdLoadCallback: TTPRewardedAdLoadCallback
    private var rewardedAdShowCallback: TTPRewardedAdShowCallback
    private var rewardedAdDelegate: TTPRVDelegate
    /**
     * Locations waiting to be loaded, in order. cacheLocation refuses to add a location that is
     * already queued.
     */
    private var locationQueue = ConcurrentLinkedQueue<String>()
    private var locationsHashMap = HashMap<String, TTPRewardedVideoAd>()
    /**
     * One pending delayed-caching timer per location. All of them are cancelled and removed when
     * the app is paused.
     */
    private var timersHashMap = HashMap<String, Timer>()
    private var enabled = true
    /**
     * True from cachingStarted until cachingFinished. While it is set, cacheNextLocation starts no
     * new load.
     */
    private var caching = false
    /**
     * Stays false until startCaching is called, so locations queued during construction are not
     * loaded yet.
     */
    private var readyToCache = false
    private var showing = false
    private var applicationInBG = false
    private var showingLocation = DEFAULT_LOCATION
    var defaultKey = ""
    /**
     * Delay in seconds. cacheLocationWithDelay multiplies it by 1000, so 30 gives a 30000 ms
     * timer.
     */
    var rewardedAdsCachingDelay: Long = 30L

    companion object {
        private const val TAG = "TTPRewardedVideoAdsManager"
        private const val REWARDED_CONFIG_NAME = "rewardedAds"
        private const val DEFAULT_LOCATION = "default"
        private const val ADMOB_RV_KEY = "rewardedAdsAdMobKey"
    }

    init {
        adProvider = serviceMap.getService(TTPAdProvider::class.java)
        appInfo = serviceMap.getService(TTPAppInfo::class.java)
        activity = appInfo.activity
        this.rewardedAdLoadCallback = rewardedAdsServiceImpl
        this.rewardedAdShowCallback = rewardedAdsServiceImpl
        this.rewardedAdDelegate = rewardedAdsServiceImpl

        Log.d(TAG, "TTPRewardedVideoAdsManager::init")
        val configuration =
            (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
                REWARDED_CONFIG_NAME
            )
        defaultKey = configuration.optString(ADMOB_RV_KEY, "")
        Log.v(TAG, "initTTPRewardedAdsService: key= $defaultKey")
        // This must run after defaultKey is read. If the key is empty, no default ad exists, and
        // lookups for unknown locations return null.
        addDefaultLocation()

        val additionalConfig =
            (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
                "additionalConfig"
            )
        // Each array element is an object that maps location names to keys. For example, {"shop":
        // "k1"} adds location "shop" with key "k1".
        val listOfLocations: JSONArray? = additionalConfig.optJSONArray("rvLocations")
        if (listOfLocations != null) {
            setListOfLocations(listOfLocations)
        }

        val cm: TTPConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)
        connected = cm.isConnectedToTheInternet()
        // On each connectivity change, readiness is announced again for every location, and all
        // locations are reported not ready when offline. The next queued location is then tried.
        cm.addListener { connected ->
            this.connected = connected
            Log.d(TAG, "reachabilityChangedRV")
            notifyAdIsReadyListeners(this.connected)
            cacheNextLocation()
        }
        val appLifeCycleMgr: TTPAppLifeCycleMgr =
            serviceMap.getService(TTPAppLifeCycleMgr::class.java)

        var listener: AppLifeCycleOptionalListener = object : AppLifeCycleOptionalListener {
            override fun onPaused() {
                applicationInBG = true
                Log.d(TAG, "onPaused")
                // With the timers cancelled, delayed caching cannot fire while the app is in the
                // background.
                if (timersHashMap.isNotEmpty()) {
                    for (timer in timersHashMap) {
                        timer.value.cancel()
                    }
                    timersHashMap.clear()
                }
            }

            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                applicationInBG = false
                Log.d(TAG, "onResume")
                // Whether resuming the app restarts caching is up to the ad provider.
                if (adProvider.shouldCacheOnAppResume()) {
                    cacheNextLocation()
                }
            }
        }
        appLifeCycleMgr.register(listener)
    }

    fun setNotShowing() {
        showing = false
    }

    fun cacheLocationWithDelay(location: String) {
        Log.d(TAG, "cacheLocationWithDelay::location=$location")
        // While the app is in the background, no timer is scheduled, so this request is simply
        // dropped.
        if (!applicationInBG) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The fired timer ends its thread; the caching runs on the main thread, as
                    // every other caching call does.
                    timer.cancel()
                    activity.runOnUiThread { cacheLocation(location) }
                }
            }, rewardedAdsCachingDelay * 1000)
            // A second call for the same location cancels the earlier Timer it replaces.
            timersHashMap.put(location, timer)?.cancel()
        }
    }

    private fun addDefaultLocation() {
        // With an empty key, no default ad is created and nothing is queued.
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }
        locationsHashMap[DEFAULT_LOCATION] = TTPRewardedVideoAd(
            defaultKey,
            DEFAULT_LOCATION,
            adProvider.getNewRewardedAdsProvider(),
            rewardedAdLoadCallback,
            rewardedAdShowCallback,
            this
        )
        locationQueue.add(DEFAULT_LOCATION)
    }

    private fun getRewardedVideoAdForLocation(location: String): TTPRewardedVideoAd? {
        // A null or blank location resolves to "default". An unknown location falls back to the
        // default ad, so cached() and show() for "unknown" use the default ad, or get null if
        // there is none.
        val locationAdProvider = locationsHashMap[getLocation(location)]
        if (locationAdProvider != null) {
            return locationAdProvider
        }
        return locationsHashMap[DEFAULT_LOCATION]
    }

    private fun isNetworkReadyForCachingAd(): Boolean {
        return (connected || adProvider.canCacheWithoutInternet())
    }

    private fun notifyAdIsReadyListeners(isReady: Boolean) {
        Log.d(TAG, "notifyAdIsReadyListeners::ready=$isReady")
        for (location in locationsHashMap.keys) {
            val isLoaded = locationsHashMap[location]?.loaded()
            // An ad is reported ready only if it is loaded and the given flag is true. Passing
            // false reports every location as not ready.
            if (isReady && isLoaded == true) {
                rewardedAdDelegate.adIsReady(location)
            } else {
                rewardedAdDelegate.adIsNotReady(location)
            }
        }
    }

    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        for (i in 0 until jsonArray.length()) {
            val locationJO = jsonArray.getJSONObject(i)
            for (location in locationJO.keys()) {
                val key = locationJO.getString(location)
                Log.d(TAG, "setListOfLocations::location=$location key=$key")
                // A repeated location replaces the earlier ad, including the default one, and is
                // queued a second time.
                if (locationsHashMap.containsKey(location)) {
                    Log.w(TAG, "setListOfLocations::location $location already exists")
                }
                locationsHashMap[location] = TTPRewardedVideoAd(
                    key,
                    location,
                    adProvider.getNewRewardedAdsProvider(),
                    rewardedAdLoadCallback,
                    rewardedAdShowCallback,
                    this
                )
                locationQueue.add(location)
            }
        }
    }

    fun cacheLocation(location: String, cacheOnShow: Boolean = false) {
        Log.d(TAG, "cacheLocation::location=$location")
        // This check keeps a location from being queued twice through this method, even when the
        // call comes from cacheOnShow.
        if (locationQueue.contains(location)) {
            Log.d(TAG, "cacheLocation::location already in queue")
            return
        }
        locationQueue.add(location)
        cacheNextLocation(cacheOnShow)
    }

    fun cacheNextLocation(cacheOnShow: Boolean = false) {
        Log.d(TAG, "cacheNextLocation::queue=${locationQueue.size} readyToCache=$readyToCache caching=$caching showing=$showing cacheOnShow=$cacheOnShow")
        // A load starts only if startCaching has been called, no load is running and the network
        // is usable. It also needs the app to be in the foreground with nothing showing, unless
        // cacheOnShow is set, which skips only those last two checks.
        if (readyToCache && !caching && isNetworkReadyForCachingAd() && (cacheOnShow || (!applicationInBG && !showing))) {
            if (locationQueue.size > 0) {
                // Exactly one location is taken per call, so the queue drains one load at a time.
                // The next location waits until cachingFailedToStart or a later trigger calls this
                // again.
                // A cacheOnShow request caches the location it has just queued, at the queue's end.
                val location = (if (cacheOnShow) locationQueue.last().also { locationQueue.remove(it) } else locationQueue.poll()) as String
                Log.d(TAG, "cacheNextLocation::location=$location")
                if (cacheOnShow) {
                    // Caching while an ad is showing needs a fresh ad instance for the location
                    locationsHashMap[location]?.let {
                        locationsHashMap[location] = TTPRewardedVideoAd(
                            it.key,
                            location,
                            adProvider.getNewRewardedAdsProvider(),
                            rewardedAdLoadCallback,
                            rewardedAdShowCallback, this
                        )
                    }
                }
                // If the location has no ad in the map, it has still been removed from the queue
                // and nothing loads.
                locationsHashMap[location]?.cacheAdIfNeeded()
            } else {
                Log.d(TAG, "cacheNextLocation::queue is empty")
            }
        }
    }

    fun cached(location: String): Boolean {
        // A location with no ad of its own reports the default ad's state.
        val rv = getRewardedVideoAdForLocation(location)
        if (rv != null) {
            return rv.cached()
        }
        return false
    }

    override fun cachingFailedToStart(location: String) {
        Log.d(TAG, "cachingFailedToStart::location=$location")
        // A failed start moves straight on to the next queued location. The caching flag is left
        // unchanged here.
        cacheNextLocation()
    }

    override fun cachingFinished(location: String) {
        Log.d(TAG, "cachingFinished::location=$location")
        // Clearing the flag does not start the next load by itself. The queue moves on only when
        // something calls cacheNextLocation again.
        caching = false
    }

    override fun cachingStarted(location: String) {
        Log.d(TAG, "cachingStarted::location=$location")
        caching = true
    }

    fun disable() {
        enabled = false
    }

    fun enabled(): Boolean {
        return enabled
    }

    fun getKeyForShowingLocation(): String {
        val rv = getRewardedVideoAdForLocation(showingLocation)
        // If the showing location has no ad and there is no default ad, the configured default key
        // is returned instead.
        if (rv == null || rv.key == null) {
            Log.d(TAG, "getKeyForShowingLocation::no key for location")
            return defaultKey
        }
        return rv.key
    }

    fun getLocation(location: String?): String {
        // Null or blank input, such as " ", becomes "default".
        return if (location.isNullOrBlank()) return DEFAULT_LOCATION else location
    }

    fun isNetworkReadyForShowingAd(): Boolean {
        return (connected || adProvider.canShowWithoutInternet())
    }

    fun setDefaultLocationKey(key: String) {
        Log.d(TAG, "setDefaultKey::$key")
        defaultKey = key
        // Updating an existing default ad keeps its queue entry. If there is no default ad yet,
        // because the key was empty at construction, one is created and queued, unless the new key
        // is also empty.
        val rv = locationsHashMap.get(DEFAULT_LOCATION)
        if (rv != null) {
            rv.key = defaultKey
        } else {
            addDefaultLocation()
        }
    }

    /**
     * Returns the ad network name when showing starts, and null otherwise. An ad that is not
     * loaded triggers onShowFailed. If there is no ad at all, null is returned without calling the
     * delegate.
     */
    fun show(location: String): String? {
        val rv = getRewardedVideoAdForLocation(location)
        if (rv != null) {
            val provider = rv.getAdNetwork()
            TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:show:adNetwork=$provider location=$location")
            if (rv.loaded()) {
                showing = true
                // The requested name is stored as given, not the resolved one.
                // getKeyForShowingLocation resolves it again, with the same fallback to the
                // default ad.
                showingLocation = location
                rv.show(activity, location)
                return rv.getAdNetwork()
            } else {
                Log.e(TAG, "show:: isLoaded returned false")
                rewardedAdDelegate.onShowFailed()
            }
        }
        return null
    }

    fun showing(): Boolean {
        return showing
    }

    fun startCaching() {
        // This flag is never reset here, so once set, later triggers can keep loading queued
        // locations.
        readyToCache = true
        cacheNextLocation()
    }
}
