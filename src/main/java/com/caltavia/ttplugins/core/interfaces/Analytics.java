/*
 * Defines the analytics module's contract: events logged with a long bitTarget, remote config
 * values read with or without a listener, user properties and extras, and a revenue total. Other
 * modules look it up by this type and may find none, as TTPCpeEventManager checks before logging.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

public interface Analytics {
    boolean isDebugEvents();

    void setTTIDProvider(TTIDProvider ttIDProvider);

    void addRemoteValueAnalyticsListener(RemoteValueReadyListener listener);

    /**
     * The widest overload; the shorter ones drop its trailing flags one at a time.
     */
    void logEvent(long bitTarget, String name, JSONObject params, boolean sendTTId, boolean attachEventCount, boolean wrapEventParamsValuesToStringType);

    void logEvent(long bitTarget, String name, JSONObject params, boolean sendTTId, boolean attachEventCount);

    void logEvent(long bitTarget, String name, JSONObject params, boolean sendTTId);

    void endLogEvent(String name, Object params);

    /**
     * Returns a boolean, not the value itself; the listener overload delivers the value as a
     * String to onValueFetchComplete.
     */
    boolean getRemoteValue(String key, double defaultValue);

    /**
     * Takes the keys as one String, where the listener overload takes a Set.
     */
    boolean getRemoteDictionaryForKeys(String listOfKeys, double defaultValue);

    boolean getRemoteValue(String key, double defaultValue, RemoteValueRequestListener listener);

    boolean getRemoteDictionaryForKeys(Set<String> listOfKeys, double defaultValue, RemoteDictionaryRequestListener listener);

    String getStringValue(String key);

    boolean didFetchComplete();

    void setUserProperties(Map<String, String> properties);

    void setUserProperties(String[] keys, String[] values);

    void addExtras(JSONObject extras);

    void removeExtras(String keys);

    void forgetUser();

    String getCustomerUserId();

    String getGeoCode();

    String getFirebaseInstanceId();

    void setFirebaseInstanceId(String instanceId);

    String getFirebaseCurrentConfig();

    void getAndSendGeoCodeAsync();

    /**
     * Takes a float amount, while logAccumulatedRevenue takes no argument, so the sum is held by
     * the implementation between the two calls.
     */
    void accumulateRevenue(float amount);

    void logAccumulatedRevenue();

    String getUserPropertiesJSON();

    /**
     * Takes the properties as JSON text, which is the same type getUserPropertiesJSON returns.
     */
    void restoreUserProperties(String restoreId, String jsonProperties);

    void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason);

    /**
     * Registered through addRemoteValueAnalyticsListener or RemoteFetcher.registerToFetcher.
     */
    interface RemoteValueReadyListener {
        void onRemoteValueProviderReady(boolean success);

        void onGotRemoteData(JSONObject config, RemoteConfigError err);

        void midSessionConfigReady(JSONObject updatedConfig);
    }

    interface RemoteValueRequestListener {
        void onValueFetchComplete(String value);
    }

    interface RemoteDictionaryRequestListener {
        void onDictionaryFetchComplete(JSONObject dictionary);
    }

    interface DdnaListener {
        void ddnaIsReady(boolean success, String userId);
    }

    /** Why a mid-session fetch was asked for; the callers name no value yet. */
    enum MidSessionFetchTriggerReason {}

    /** A failed remote config fetch; the callers name no value yet. */
    enum RemoteConfigError {}
}
