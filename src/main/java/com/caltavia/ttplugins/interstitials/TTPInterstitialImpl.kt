/*
 * The constructor does the whole setup in order: it gets a new provider, registers this object as
 * its listener, sets the mode, and then starts caching either now or through the callback passed
 * to register. The listener is in place before caching starts, so events of the first load already
 * reach this object. A show that finds nothing loaded reports failure to Unity and asks for a new
 * load. Each provider event becomes one Unity message, except disable and revenue, which are only
 * logged.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * The interstitials service: its provider runs the mode of the "interstitials" config (none without an ad unit
 * "key"; with an "algorithmPath", floor-adjusted over the "adUnitIds" eCPM map, or else dynamic; else the single
 * key) and caches once mediation has started; Unity asks whether one is ready and shows it at a location,
 * and hears of each event as an OnInterstitials… message.
 */
class TTPInterstitialImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
    Interstitials, TTPInterstitialEventsListener {
    /**
     * Nullable: without a Unity messenger, every message is dropped while the provider keeps
     * running.
     */
    private val unityMessenger: TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java)
    private val adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val provider: TTPInterstitialsProvider

    init {
        provider = adProvider.newInterstitialAdProvider
        provider.setListener(this)
        val config: JSONObject? = serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java).getConfiguration(CONFIG_NAME)
        // optString gives an empty string for a missing name, and orEmpty covers a missing config,
        // so either case leads to Disabled.
        val key = config?.optString("key").orEmpty()
        val algorithmPath = config?.optString("algorithmPath").orEmpty()
        val adUnitIds = config?.optJSONObject("adUnitIds")
        // The branch order matters. An empty key disables the mode whatever else is set. Key "k"
        // without algorithmPath gives SingleCaching("k"); adding algorithmPath "p" gives Dynamic,
        // and adding adUnitIds as well gives FloorAdjusted.
        provider.setConfiguration(when {
            key.isEmpty() -> TTPInterMode.Disabled
            algorithmPath.isEmpty() -> TTPInterMode.SingleCaching(key)
            adUnitIds != null -> TTPInterMode.FloorAdjusted(algorithmPath, adUnitIds, key)
            else -> TTPInterMode.Dynamic(algorithmPath, key)
        })
        if (adProvider.isMediationInitiated) provider.startCaching() else adProvider.register { provider.startCaching() }
    }

    override fun isReady(): Boolean = provider.loaded()

    /**
     * The one-argument show uses the normal rv mode.
     */
    override fun show(location: String): Boolean = show(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)

    override fun show(location: String, rvMode: TTPInterstitialRvMode): Boolean {
        Log.d(TAG, "show: location=$location, rvMode=$rvMode")
        // When nothing is loaded, Unity hears ShowFailed with "not ready", a new load starts if
        // mediation is up, and the call returns false.
        if (!provider.loaded()) {
            sendMessage("OnInterstitialsShowFailed", JSONObject().put("error", "not ready"))
            if (adProvider.isMediationInitiated) provider.startCaching()
            return false
        }
        provider.show(location, rvMode)
        // True means the show was handed to the provider, not that it appeared;
        // OnInterstitialsShown follows only from onAdShown.
        return true
    }

    private fun sendMessage(method: String, json: JSONObject) {
        unityMessenger?.unitySendMessage(method, json.toString())
    }

    override fun onAdLoaded(adNetwork: String) {
        sendMessage("OnInterstitialsReady", JSONObject().put("loaded", true).put("adNetwork", adNetwork))
    }

    override fun onAdFailedToLoad(adNetwork: String, error: String) {
        // Failures reuse OnInterstitialsReady with loaded set to false and the error, and leave
        // out the network name.
        sendMessage("OnInterstitialsReady", JSONObject().put("loaded", false).put("error", error))
    }

    override fun onAdClicked(adNetwork: String) {
        sendMessage("OnInterstitialsClicked", JSONObject().put("adNetwork", adNetwork))
    }

    override fun onAdClosed(adNetwork: String) {
        sendMessage("OnInterstitialsClosed", JSONObject().put("adNetwork", adNetwork))
    }

    override fun onAdShown(adNetwork: String) {
        sendMessage("OnInterstitialsShown", JSONObject().put("adNetwork", adNetwork))
    }

    override fun onILRD(ilrd: JSONObject) {
        // The ILRD JSON is forwarded as it is, without a wrapper.
        sendMessage("OnInterstitialsILRD", ilrd)
    }

    /**
     * Logs only; Unity is not told.
     */
    override fun disableAd() {
        Log.d(TAG, "disableAd")
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
    }

    override fun onAdFailedToShow(adNetwork: String, error: String?) {
        // A null error becomes an empty string, since put with null would drop the name, so the
        // message always has an error field.
        sendMessage("OnInterstitialsShowFailed", JSONObject().put("error", error ?: ""))
    }

    companion object {
        private const val TAG = "TTPInterstitialImpl"
        private const val CONFIG_NAME = "interstitials"
    }
}
