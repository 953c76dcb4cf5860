/*
 * Connects the Unity-facing banner calls to a banner manager, which it creates from the ads
 * manager at construction with itself as the manager's listener. show and hide post their work to
 * the activity's UI thread. The key from the banners config, or one given through setAdKey, is
 * pushed into the manager before requesting starts. The banner view is added to the activity
 * whenever show runs or a load ends, and layOver skips it while it already has a parent. Listener
 * callbacks become Unity messages and ILRD tracking.
 */
package com.caltavia.ttplugins.banners

import android.view.Gravity
import android.widget.FrameLayout
import com.caltavia.ttplugins.adproviders.AdEventTracker
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.interfaces.Banners
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * The banners service: Unity shows the banner of the "banners" config's ad unit "key" (or of a key it sets), which
 * is laid over the bottom of the activity and requested while shown, and hides it; each load, failure and paid
 * impression goes to Unity as an OnBanners… message.
 */
class TTPBannerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
    Banners, TTPBannerAdsListener {
    private val activity = serviceMap.getService<TTPAppInfo>(TTPAppInfo::class.java).activity
    private val unityMessenger: TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java)
    private val adProvider: TTPAdProviderImpl = serviceMap.getService(TTPAdProvider::class.java)
    private val adEventTracker = AdEventTracker(serviceMap, TTPAdType.BANNERS)
    private val bannerManager: TTPBannerManager =
        serviceMap.getService<TTPAdsManager>(TTPAdsManager::class.java).createBannerManager(this)
    /**
     * Null when there is no banners config; a config without key gives an empty string.
     */
    private var adKey: String? =
        serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java).getConfiguration("banners")?.optString("key")

    override fun show() {
        activity.runOnUiThread {
            adKey?.let { bannerManager.setAdKey(it) }
            bannerManager.startRequesting()
            // The view may not exist yet; the load and failure callbacks lay it over once it does.
            layOver()
        }
    }

    override fun hide() {
        // On the UI thread as show() is, so a hide right after a show comes after it.
        activity.runOnUiThread { bannerManager.stopRequesting() }
    }

    override fun setAdKey(adKey: String) {
        this.adKey = adKey
        bannerManager.setAdKey(adKey)
    }

    /** Puts the current banner's view (a new one after a key change) at the bottom of the activity. */
    private fun layOver() {
        val view = bannerManager.currentAdView ?: return
        // A view that is already attached is left alone, so repeated calls never add it twice.
        if (view.parent != null) return
        val height = bannerManager.adaptiveBannerSize.height
        // Full width, the manager's adaptive height, and pinned to the bottom of the content.
        activity.addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
    }

    private fun sendMessage(method: String, json: JSONObject) {
        // Messages are dropped when no Unity messenger is registered.
        unityMessenger?.unitySendMessage(method, json.toString())
    }

    override fun sendAdRequestEvent(adKey: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(TTPAdType.BANNERS, adKey, adRequestId, null, null)
    }

    override fun onAdLoaded(banner: TTPAd, revenue: Double?) {
        layOver()
        // A null revenue leaves the revenue key out, because JSONObject.put with null removes the
        // key.
        sendMessage("OnBannersLoaded", JSONObject().put("adNetwork", banner.adNetwork).put("revenue", revenue))
    }

    override fun onAdFailedToLoad(banner: TTPAd, message: String) {
        // Lays over even after a failure, so the view goes up as soon as the manager has one.
        layOver()
        sendMessage("OnBannersFailed", JSONObject().put("error", message))
    }

    override fun onILRDData(banner: TTPAd, data: TTPILRDData) {
        // Tracks with the unit id from the ILRD data, then sends Unity the event the tracker
        // builds.
        adEventTracker.trackIlrdData(banner, data, data.adUnitId)
        sendMessage("OnBannersILRD", adEventTracker.buildIlrdEvent(data, banner.adNetwork))
    }
}
