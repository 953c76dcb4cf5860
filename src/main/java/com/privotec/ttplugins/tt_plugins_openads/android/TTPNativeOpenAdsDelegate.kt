/*
 * Relays open-ad callbacks to receivers in the same app as LocalBroadcastManager intents whose
 * action matches the callback name; showing and closing the loading screen and ad closing are
 * broadcast, while load, show and show-failure events are only logged.
 */
package com.privotec.ttplugins.tt_plugins_openads.android

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate

import org.json.JSONObject

class TTPNativeOpenAdsDelegate(context: Context) : TTPOpenAdsDelegate {

        private val TAG: String = "TTPNativeOpenAdsDelegate"
        private val mContext = context

        /**
         * Receivers registered for the "closeLoadingScreen" action read the outcome from the
         * boolean extra "result".
         */
        override fun closeLoadingScreen(result: Boolean) {
            Log.d(TAG, "closeLoadingScreen");
            var intent = Intent("closeLoadingScreen");
            intent.putExtra("result",result)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        /**
         * ilrdData is not forwarded; the intent carries only a fixed "message" extra.
         */
        override fun onClosed(ilrdData: JSONObject?) {
            Log.d(TAG, "onClosed");
            var intent = Intent("onClosed");
            intent.putExtra("message","onClosed")
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        /**
         * Nothing is broadcast here, so receivers cannot observe successful loads.
         */
        override fun onLoaded() {
            Log.d(TAG, "onLoaded");
        }

        override fun onShowFailed() {
            Log.d(TAG, "onShowFailed");
        }
        override fun onShown() {
            Log.d(TAG, "onShown");
        }

        override fun showLoadingScreen() {
            Log.d(TAG, "showLoadingScreen");
            var intent = Intent("showLoadingScreen");
            intent.putExtra("message","showLoadingScreen")
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

}
