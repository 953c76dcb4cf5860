/*
 * Adds Firebase Remote Config to the base agent's store-and-release flow. agentConfigure starts
 * the first fetchAndActivate, and its completion sets mFetchComplete, releases the held events,
 * notifies every listener, then runs the value requests queued in mPending. Earlier requests go
 * through whenFetched, whose check and queueing share the mPending lock with that completion, so
 * each request runs once. Values come from the active config as strings, with the caller's default
 * when a key is absent. User properties go both to Firebase Analytics and to the local property
 * store.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.analytics.EventStorage;
import com.caltavia.ttplugins.analytics.LocalUserPropertyManager;
import com.caltavia.ttplugins.analytics.TTPAnalytics;
import com.caltavia.ttplugins.analytics.TTPAnalyticsAgent;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Analytics agent over Firebase: logs events to Firebase Analytics and serves remote values from
 * Firebase Remote Config. Events are held until the first fetch of the remote config completes.
 */
public class FirebaseAgent extends TTPAnalyticsAgent implements TTPAnalyticsAgent.RemoteValueProvider,
        TTPAnalyticsAgent.FirebaseProvider {
    private static final String TAG = "FirebaseAgent";
    private final FirebaseAnalytics mFirebaseAnalytics;
    private final FirebaseRemoteConfig mRemoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Copy-on-write, so a listener can be added while a completion callback walks the list.
     */
    private final List<Analytics.RemoteValueReadyListener> mListeners = new CopyOnWriteArrayList<>();
    /** Requests made before the first fetch completed, answered when it does. */
    private final List<Runnable> mPending = new ArrayList<>();
    /**
     * Volatile because didFetchComplete reads it without taking the mPending lock.
     */
    private volatile boolean mFetchComplete;
    private String mFirebaseInstanceId;

    public FirebaseAgent(TTPServiceManager.ServiceMap services, EventStorage storage, JSONObject config, JSONObject globalConfig) {
        super.setup(services, storage, config);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mAppInfo.getActivity());
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean agentConfigure() {
        // The completion runs whether the fetch succeeded or not; only onRemoteValueProviderReady
        // is told the outcome.
        mRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            List<Runnable> pending;
            synchronized (mPending) {
                mFetchComplete = true;
                // Pending requests are copied and cleared under the lock, then run outside it, so
                // request code never runs while holding the lock.
                pending = new ArrayList<>(mPending);
                mPending.clear();
            }
            // Held events go out before listeners and pending requests hear of the config.
            releaseStoredEvents();
            for (Analytics.RemoteValueReadyListener l : mListeners) {
                l.onGotRemoteData(getConfig(), null);
                l.onRemoteValueProviderReady(task.isSuccessful());
            }
            for (Runnable r : pending) r.run();
        });
        return true;
    }

    @Override
    public boolean agentLogEvent(String eventName, JSONObject params) {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = params.opt(key);
            // Integer and Long values go in as longs and other numbers as doubles. For example, 3
            // goes in as a long, 2.5 as a double and true as the string true.
            if (v instanceof Integer || v instanceof Long) bundle.putLong(key, ((Number) v).longValue());
            else if (v instanceof Number) bundle.putDouble(key, ((Number) v).doubleValue());
            else bundle.putString(key, String.valueOf(v));
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
        return true;
    }

    @Override
    public JSONObject agentModifyParams(String eventName, JSONObject params, boolean sessionEnded) {
        // Events from an ended session keep their params as stored; live ones get the current
        // extras merged in.
        return sessionEnded ? params : TTPUtils.mergeJsons(params, mExtras, true);
    }

    @Override
    public void forgetUser() {
        mFirebaseAnalytics.resetAnalyticsData();
        // Also clears the local copies that setUserProperties wrote.
        LocalUserPropertyManager.Companion.getInstance(mAppInfo.getActivity()).clear();
    }

    @Override
    public String getFirebaseInstanceId() {
        return mFirebaseInstanceId;
    }

    @Override
    public void setFirebaseInstanceId(String instanceId) {
        mFirebaseInstanceId = instanceId;
    }

    @Override
    public void addAnalyticsListener(Analytics.RemoteValueReadyListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean isPremiumMode() {
        // Anything other than "true", in any letter case, reads as false, including a missing key.
        return Boolean.parseBoolean(mRemoteConfig.getString("premiumMode"));
    }

    /** Runs the request now when the first fetch is complete, else once it completes; true if now. */
    private boolean whenFetched(Runnable request) {
        synchronized (mPending) {
            // The check and the add happen under the lock the completion drains, so no request is
            // queued after the drain.
            if (!mFetchComplete) {
                mPending.add(request);
                return false;
            }
        }
        request.run();
        return true;
    }

    private Object valueOr(String key, double defaultValue) {
        // getKeysByPrefix(key) tells whether the exact key exists. With no key x and a default of
        // 1.0, the request gets the number 1.0, which getRemoteValue turns into the string 1.0.
        return mRemoteConfig.getKeysByPrefix(key).contains(key) ? mRemoteConfig.getString(key) : defaultValue;
    }

    @Override
    public boolean getRemoteValue(String key, Analytics.RemoteValueRequestListener listener, double defaultValue) {
        return whenFetched(() -> listener.onValueFetchComplete(String.valueOf(valueOr(key, defaultValue))));
    }

    @Override
    public boolean getRemoteDictionaryForKeys(Set<String> keys, Analytics.RemoteDictionaryRequestListener listener, double defaultValue) {
        return whenFetched(() -> {
            JSONObject dict = new JSONObject();
            try {
                // Present keys map to strings and absent ones to the default as a number; a NaN or
                // infinite default makes put throw, leaving the dictionary built so far.
                for (String key : keys) dict.put(key, valueOr(key, defaultValue));
            } catch (JSONException e) {
                Log.w(TAG, "getRemoteDictionaryForKeys: " + e.getMessage());
            }
            listener.onDictionaryFetchComplete(dict);
        });
    }

    @Override
    public String getStringValue(String key) {
        return mRemoteConfig.getString(key);
    }

    @Override
    public boolean didFetchComplete() {
        return mFetchComplete;
    }

    @Override
    public void setUserProperties(Map<String, String> properties) {
        LocalUserPropertyManager local = LocalUserPropertyManager.Companion.getInstance(mAppInfo.getActivity());
        for (Map.Entry<String, String> p : properties.entrySet()) {
            mFirebaseAnalytics.setUserProperty(p.getKey(), p.getValue());
            local.setUserProperty(p.getKey(), p.getValue());
        }
    }

    /** The active values whose keys start with the prefix. */
    private JSONObject config(String prefix, List<String> only) {
        JSONObject json = new JSONObject();
        for (String key : mRemoteConfig.getKeysByPrefix(prefix)) {
            try {
                // A null list keeps every key under the prefix, and an empty prefix takes every
                // key.
                if (only == null || only.contains(key)) json.put(key, mRemoteConfig.getString(key));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    @Override
    public JSONObject getConfig() {
        return config("", null);
    }

    /** The SDK's own keys ("ttp…"). */
    @Override
    public JSONObject getInternalConfig() {
        return config("ttp", null);
    }

    @Override
    public String getFirebaseCurrentConfig() {
        return getConfig().toString();
    }

    /** Fetches again when Unity attached its mid-session callback; listeners get the keys Unity asked for (all if none). */
    @Override
    public void triggerMidSessionConfigFetch() {
        // Without the attached flag nothing is fetched and listeners hear nothing.
        if (!TTPAnalytics.midSessionAttachedListener) {
            Log.w(TAG, "triggerMidSessionConfigFetch: no mid-session callback attached");
            return;
        }
        mRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            // The fetch outcome is not checked; listeners get the active values either way.
            JSONObject updated = config("", TTPAnalytics.midSessionKeys);
            for (Analytics.RemoteValueReadyListener l : mListeners) l.midSessionConfigReady(updated);
        });
    }
}
