/*
 * Both callbacks go through send, which builds the JSON and passes it to the Unity messenger. If
 * building the JSON fails, the error is printed and the message is dropped.
 */
package com.caltavia.ttplugins.crossdevicepersistency;

import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Relays the store's news to Unity: OnCDPUpdate {"keys":[…]} when values changed, OnStoreChangeReasonKey
 * {"keys":[…],"reason":n} (a CDPReason ordinal) when a conflict waits for onStoreChangeResponse.
 */
class TTPUnityCDPListener implements CrossDevicePersistency.Listener {
    private final TTPUnityMessenger mUnityMessenger;

    TTPUnityCDPListener(TTPUnityMessenger messenger) {
        mUnityMessenger = messenger;
    }

    @Override
    public void onUpdate(String[] keys) {
        send("OnCDPUpdate", keys, null);
    }

    @Override
    public void onStoreChangeReasonKey(String[] keys, int reason) {
        send("OnStoreChangeReasonKey", keys, reason);
    }

    private void send(String method, String[] keys, Integer reason) {
        try {
            // Null keys become an empty array, so Unity always receives a keys field.
            JSONObject json = new JSONObject().put("keys", new JSONArray(keys == null ? List.of() : Arrays.asList(keys)));
            // For onUpdate the reason is null, and org.json's put removes a name given a null
            // value, so OnCDPUpdate has no reason field. For example, keys ["a"] with reason 1
            // give {"keys":["a"],"reason":1}.
            mUnityMessenger.unitySendMessage(method, json.put("reason", reason).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
