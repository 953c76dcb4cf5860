/*
 * Wraps a TTPUnityMessenger and turns each callback into one message. The payload is the value's
 * toString, or an empty string for null, so a JSON config arrives as its JSON text and a boolean
 * as true or false.
 */
package com.caltavia.ttplugins.analytics.unity;

import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

/** Sends remote-config, remote-value and geo results to Unity, each as the "On…" message its method names. */
public class TTPUnityDelegate implements Analytics.RemoteValueReadyListener,
        Analytics.RemoteValueRequestListener, Analytics.RemoteDictionaryRequestListener {
    private final TTPUnityMessenger mMessenger;

    public TTPUnityDelegate(TTPUnityMessenger messenger) {
        mMessenger = messenger;
    }

    private void send(String method, Object message) {
        mMessenger.unitySendMessage(method, message == null ? "" : message.toString());
    }

    @Override
    public void onRemoteValueProviderReady(boolean success) {
        send("OnRemoteValueProviderReady", success);
    }

    @Override
    public void onGotRemoteData(JSONObject config, Analytics.RemoteConfigError err) {
        // The error argument is dropped, and a null config sends an empty string.
        send("OnGotRemoteData", config);
    }

    @Override
    public void midSessionConfigReady(JSONObject updatedConfig) {
        send("OnMidSessionConfigReady", updatedConfig);
    }

    @Override
    public void onValueFetchComplete(String value) {
        send("OnValueFetchComplete", value);
    }

    @Override
    public void onDictionaryFetchComplete(JSONObject dictionary) {
        send("OnDictionaryFetchComplete", dictionary);
    }

    /**
     * Not part of the listener interfaces; callers reach it on this class directly.
     */
    public void onGeoReady(String geo) {
        send("OnGeoReady", geo);
    }
}
