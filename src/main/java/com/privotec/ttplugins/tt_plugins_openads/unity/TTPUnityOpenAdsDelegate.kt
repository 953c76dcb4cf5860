/*
 * Relays open-ad lifecycle events to the Unity side as named messages through the injected
 * TTPUnityMessenger. Each event name in Unity is fixed here, for example CloseLoadingScreen or
 * OnOpenAdShown. Payloads are JSON text or an empty string.
 */
package com.privotec.ttplugins.tt_plugins_openads.unity

import android.util.Log
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

class TTPUnityOpenAdsDelegate(unityMessenger: TTPUnityMessenger): TTPOpenAdsDelegate {
    private val TAG = "TTPUnityOpenAdsDelegate"
    private val mUnityMessenger = unityMessenger

    override fun closeLoadingScreen(result: Boolean) {
        Log.d(TAG, "closeLoadingScreen result: ${if(result) "YES" else "NO"}")

        val json = JSONObject()

        try {
            json.put("result", result)
        }
        catch (exception: JSONException) {
            // Do nothing
        }

        // The payload is JSON text, for example {"result":true} when result is true.
        mUnityMessenger.unitySendMessage("CloseLoadingScreen", json.toString())
    }

    override fun onClosed(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosed")
        // A null ilrdData sends an empty string, the same payload OnOpenAdShown and
        // ShowLoadingScreen always send.
        mUnityMessenger.unitySendMessage("OnOpenAdClosed", ilrdData?.toString() ?: "")
    }

    /**
     * Load and show failures reach Unity as no message, only as a debug log.
     */
    override fun onLoaded() {
        Log.d(TAG, "onLoaded")
    }

    override fun onShowFailed() {
        Log.d(TAG, "onShowFailed")
    }

    override fun onShown() {
        Log.d(TAG, "onShown")
        mUnityMessenger.unitySendMessage("OnOpenAdShown", "")
    }

    override fun showLoadingScreen() {
        Log.d(TAG, "showLoadingScreen")
        mUnityMessenger.unitySendMessage("ShowLoadingScreen", "")
    }
}
