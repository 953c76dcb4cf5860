/*
 * Implements the stand listener by sending each event to Unity through the messenger; only the
 * load failure builds its JSON at call time.
 */
package com.caltavia.ttplugins.promotion.unity;

import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays the stand's events to Unity: OnStandReady {"loaded":true} or {"loaded":false,"location":...},
 * OnStandShown, OnStandShowFailed (the reason), OnStandClosed.
 */
public class UnityMessengerListener implements Stand.Listener {
    private final TTPUnityMessenger messenger;

    public UnityMessengerListener(TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void onFailLoading(String location) {
        JSONObject json = new JSONObject();
        try {
            // A null location is sent as an empty string so the field is always present; the empty
            // catch keeps whatever was put before an exception.
            json.put("loaded", false).put("location", location == null ? "" : location);
        } catch (JSONException ignored) {
        }
        messenger.unitySendMessage("OnStandReady", json.toString());
    }

    @Override
    public void onLoaded() {
        // The success payload is a fixed literal, so no JSON is built.
        messenger.unitySendMessage("OnStandReady", "{\"loaded\":true}");
    }

    @Override
    public void onWillShow() {
        messenger.unitySendMessage("OnStandShown", "");
    }

    @Override
    public void onDidFailShow(FailReason reason) {
        // The enum constant's name is sent as plain text, not as JSON.
        messenger.unitySendMessage("OnStandShowFailed", reason.name());
    }

    @Override
    public void onDidClose() {
        messenger.unitySendMessage("OnStandClosed", "");
    }
}
