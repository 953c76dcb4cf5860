/*
 * Relays cross-promotion ad events to Unity as named messages through TTPUnityMessenger. Both load
 * outcomes send OnCrossPromotionReady with a JSON body whose "loaded" flag tells success from
 * failure. Closing and failing to show both send OnCrossPromotionClosed with an empty body, so
 * Unity sees a show failure as a close. Clicks are only logged.
 */
package com.caltavia.ttplugins.crosspromotion.unity;

import android.util.Log;

import com.caltavia.ttplugins.crosspromotion.TTPCrossPromotionDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    private static final String TAG = TTPUnityCrossPromotionDelegate.class.getSimpleName();

    /**
     * Every callback except onClicked uses this without a null check, so the constructor must be
     * given a non-null messenger.
     */
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityCrossPromotionDelegate(TTPUnityMessenger messenger) {
        this.mUnityMessenger = messenger;
    }

    @Override
    public void onClicked() {

        Log.d(TAG, "onClicked");
    }


    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        mUnityMessenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG, "onFailedLoading error: " + error);
        JSONObject json = new JSONObject();
        try {
            json.put("loaded", false);
            // A null error becomes an empty string, so the "error" key is always present on
            // failure.
            json.put("error", error == null ? "" : error);
        } catch (JSONException ignored) {
        }
        // If a put threw, the message is still sent with whatever keys were added before it.
        mUnityMessenger.unitySendMessage("OnCrossPromotionReady", json.toString());
    }

    @Override
    public void onLoaded() {
        Log.d(TAG, "OnLoaded");
        JSONObject json = new JSONObject();
        try {
            json.put("loaded", true);
        } catch (JSONException ignored) {
        }
        mUnityMessenger.unitySendMessage("OnCrossPromotionReady", json.toString());
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG, "onShowFailed error: " + error);
        // Reported as a close so Unity can resume as it does when the ad is dismissed.
        mUnityMessenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        mUnityMessenger.unitySendMessage("OnCrossPromotionShown", "");
    }
}
