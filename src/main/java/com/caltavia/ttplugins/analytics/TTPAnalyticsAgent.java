/*
 * Subclasses supply a name, the network send (agentLogEvent) and a param rewrite
 * (agentModifyParams). The base keeps the services picked up in setup and decides for each event
 * whether to send it or park it. setup must run before logEvent, because store mode writes to the
 * EventStorage it receives. Agents start in store mode; releaseStoredEvents turns it off and sends
 * everything parked under the agent's name, rewritten with the ended flag the storage recorded.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of the analytics agents. logEvent modifies the params through the agent, adds the TT id,
 * the event count and string values when asked, then sends the event through the agent, or holds
 * it in the EventStorage while the agent is in store mode (until releaseStoredEvents).
 */
public abstract class TTPAnalyticsAgent {
    /**
     * Starts true, so events logged before release are held; it is read and cleared only under the
     * instance lock.
     */
    protected boolean mStoreEventsMode = true;
    protected TTPAppLifeCycleMgr mAppLifeCycleMgr;
    protected TTPAnalytics mAnalytics;
    protected TTPAppInfo mAppInfo;
    protected TTPGameTimeManager mGameTimeManager;
    protected TTPLocalStorage mLocalStorage;
    protected EventStorage mEventStorage;
    protected JSONObject mConfig;
    protected JSONObject mExtras = new JSONObject();

    public interface DdnaProvider {
        void ddnaIsReady(boolean isReady, String userId);
    }

    public interface FirebaseProvider {
        String getFirebaseInstanceId();

        void setFirebaseInstanceId(String instanceId);
    }

    public interface RemoteValueProvider {
        void addAnalyticsListener(Analytics.RemoteValueReadyListener listener);

        boolean isPremiumMode();

        boolean getRemoteValue(String key, Analytics.RemoteValueRequestListener listener, double defaultValue);

        boolean getRemoteDictionaryForKeys(Set<String> keys, Analytics.RemoteDictionaryRequestListener listener, double defaultValue);

        String getStringValue(String key);

        boolean didFetchComplete();

        void setUserProperties(Map<String, String> properties);

        JSONObject getConfig();

        JSONObject getInternalConfig();

        String getFirebaseCurrentConfig();

        void triggerMidSessionConfigFetch();
    }

    public void setup(TTPServiceManager.ServiceMap services, EventStorage storage, JSONObject config) {
        mEventStorage = storage;
        mConfig = config;
        mAppLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        mAppInfo = services.getService(TTPAppInfo.class);
        mGameTimeManager = services.getService(TTPGameTimeManager.class);
        mLocalStorage = services.getService(TTPLocalStorage.class);
    }

    public void setAnalytics(TTPAnalytics analytics) {
        mAnalytics = analytics;
    }

    public abstract String getName();

    public abstract boolean agentConfigure();

    public abstract boolean agentLogEvent(String eventName, JSONObject params);

    public abstract JSONObject agentModifyParams(String eventName, JSONObject params, boolean sessionEnded);

    public void agentValidateParams(String eventName, JSONObject params) {
    }

    public void validateParams(String eventName, JSONObject params) {
        agentValidateParams(eventName, params);
    }

    public void logEvent(String eventName, JSONObject params, boolean sendTTId, boolean attachEventCount, boolean wrapToString) {
        // Runs with sessionEnded false; held events are rewritten again in releaseStoredEvents
        // with the flag from storage.
        params = agentModifyParams(eventName, params, false);
        try {
            if (sendTTId)
                params.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");
            if (attachEventCount && mLocalStorage != null) {
                // The counter is kept per agent and event, for example
                // ttpEventCount_FirebaseAgent_level_start, and the third such event stores and
                // attaches 3.
                String key = "ttpEventCount_" + getName() + "_" + eventName;
                long count = mLocalStorage.getLong(key, 0) + 1;
                mLocalStorage.setLong(key, count);
                params.put("eventCount", count);
            }
            if (wrapToString) {
                for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Replaces each value with its string form, so 5 becomes "5" and a nested
                    // object becomes its JSON text; only existing keys are overwritten during the
                    // walk.
                    params.put(key, String.valueOf(params.get(key)));
                }
            }
        } catch (JSONException e) {
            Log.w(getName(), "logEvent: " + e.getMessage());
        }
        // The check and the store share the lock with releaseStoredEvents. So an event either
        // lands in storage before the take, or it is sent directly once store mode is off.
        synchronized (this) {
            if (mStoreEventsMode) {
                mEventStorage.store(getName(), eventName, params);
                return;
            }
        }
        // Sent outside the lock.
        agentLogEvent(eventName, params);
    }

    /** Leaves store mode and sends the events held for this agent, in the order they came. */
    protected void releaseStoredEvents() {
        JSONObject[] held;
        synchronized (this) {
            // Leaving store mode and taking the held events happen together, so no event stored in
            // between is left behind.
            mStoreEventsMode = false;
            held = mEventStorage.take(getName());
        }
        for (JSONObject e : held) {
            String name = e.optString(EventStorage.KEY_NAME);
            // optBoolean gives false for events that were never marked as ended.
            agentLogEvent(name, agentModifyParams(name, e.optJSONObject(EventStorage.KEY_PARAMS), e.optBoolean(EventStorage.KEY_ENDED)));
        }
    }

    /** Ending a timed event logs it with its closing params. */
    public void endTimedEvent(String eventName, JSONObject params) {
        logEvent(eventName, params, false, false, false);
    }

    public void forgetUser() {
    }

    public String getCustomerUserId() {
        return null;
    }

    public void addExtras(JSONObject extras) {
        mExtras = TTPUtils.mergeJsons(mExtras, extras, false);
    }

    public void removeExtras(String[] keys) {
        // Keys that are not in the extras are ignored.
        for (String key : keys)
            mExtras.remove(key);
    }

    public JSONObject getAdditionalEventParams() {
        // Returns the live object, so a caller's changes reach later merges.
        return mExtras;
    }

    public void onReceivedGeo(String geo) {
    }
}
