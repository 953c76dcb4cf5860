/*
 * Analytics agent that sends events to DeltaDNA through a Unity delegate. agentModifyParams adds
 * standard fields (app and SDK versions, install and session times) and merges the stored extras.
 * agentValidateParams logs warnings about badly formed names. agentLogEvent stamps idfa and ttID
 * and hands the event to TTPUnityDeltaDnaAgentDelegate. The extras object is created in setup,
 * changed by addExtras and removeExtras, and merged into each event's params. ddnaIsReady records
 * the customer id that getCustomerUserId returns, and setup registers an app-lifecycle listener
 * that records gameEnded when the app stops.
 */
package com.privotec.ttplugins.analyticsagents.deltadna;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.analytics.TTPAnalyticsAgent;
import com.privotec.ttplugins.analyticsagents.deltadna.unity.TTPUnityDeltaDnaAgentDelegate;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent extends TTPAnalyticsAgent implements TTPAnalyticsAgent.DdnaProvider{
    private static final String TAG = DeltaDNAAgent.class.getSimpleName();

    private TTPUnityDeltaDnaAgentDelegate mDelegate;
    /**
     * Key-value pairs merged into event params by agentModifyParams and getAdditionalEventParams;
     * created empty in setup and changed by addExtras and removeExtras.
     */
    private JSONObject mExtras;
    private String mUserId;
    private boolean mDdnaIsStarted = false;

    /**
     * Skips setup, so the delegate, extras and lifecycle listener stay unset until setup is
     * called.
     */
    @SuppressWarnings("unused")
    protected DeltaDNAAgent() {};

    public DeltaDNAAgent(TTPServiceManager.ServiceMap services,
                         EventStorage eventStorage, JSONObject agentConfig, JSONObject agentExtras) {
        setup(services, eventStorage, agentConfig, agentExtras);
    }

    @Override
    public void addExtras(JSONObject json) {
        mExtras = TTPUtils.mergeJsons(mExtras, json, false);
    }

    @Override
    protected boolean agentConfigure() {
        return true;
    }

    @Override
    protected boolean agentLogEvent(String event, JSONObject params) {
        validateParams(event, params);

        try {
            params.put("idfa", "NA");
            params.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");
            // isNull is true for a missing key or a JSON null, so an appVersion the caller
            // supplied is kept.
            if (params.isNull("appVersion") && mAppInfo != null && mAppInfo.getAppVer() != null)
                params.put("appVersion", mAppInfo.getAppVer());

            Log.v(getName(), "sent event - " + event + " with Params : " + (params != null ? params.toString() : "null"));

            if(params == null)
                mDelegate.recordEvent(event);
            else
                mDelegate.recordEvent(event, params);

        } catch (Exception e) {
            // Any exception thrown while stamping or sending, including when mDelegate is null
            // because setup found no Unity messenger, is logged here and reported to the caller as
            // false.
            Log.e(TAG, " Falied Sending " + event + " .Exception - " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected JSONObject agentModifyParams(String event, JSONObject params, boolean noExtras) {
        // Standard fields are added only when params lack timeSinceInstall or timeInSession;
        // params that already carry both keys go straight to the extras merge and keep their own
        // values.
        if(params == null || !params.has("timeSinceInstall") || !params.has("timeInSession")) {
            try {
                if(params == null)
                    params = new JSONObject();
                // The caller's object is filled in place.
                if (mAppInfo != null && mAppInfo.getAppVer() != null)
                    params.put("appVersion", mAppInfo.getAppVer());
                // If any put here throws, the catch below returns params as filled so far, without
                // the extras merge.
                params.put("psdkVersion", mAnalytics.getPsdkVersion());
                params.put("ttpversion", TTPServiceManager.getTTPVersion());
                // Game and session times are truncated to whole seconds as int.
                params.put("timeSinceInstall", (int) mGameTimeManager.getTotalGameTimeInSecs());
                params.put("timeInSession", (int) mGameTimeManager.getTotalSessionTimeInSecs());

                // With noExtras true, the stored extras are left out.
                return !noExtras ? TTPUtils.mergeJsons(params, mExtras, true) : params;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
        return !noExtras ? TTPUtils.mergeJsons(params, mExtras, true) : params;
    }

    @Override
    protected void agentValidateParams(String eventName, JSONObject params) {
        // Example: "Level Up" and "LevelUp" both log a warning, "levelUp" does not, and a null
        // name skips the check. This only warns, so the event is still sent.
        if(eventName != null && (eventName.isEmpty() || eventName.indexOf(' ') != -1 || Character.isUpperCase(eventName.charAt(0))))
            Log.w(TAG, "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");

        // Every key is checked, and nested JSONObject values are passed back through
        // validateParams with a null event name, so only their keys are checked.
        for(Iterator<String> iter = params.keys(); iter.hasNext();) {
            try {
                String key = iter.next();
                // Empty keys are skipped before charAt(0) is reached.
                if (!key.isEmpty() && (key.indexOf(' ') != -1 || Character.isUpperCase(key.charAt(0))))
                    Log.w(TAG, "key - " + key + ". value contains either space or starts with uppercase letter.");

                Object value = params.get(key);
                if (value instanceof JSONObject) {
                    validateParams(null, (JSONObject)value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void ddnaIsReady(boolean started, String customerID) {
        // A null or empty customerID keeps the id already stored.
        if(!TextUtils.isEmpty(customerID))
            this.mUserId = customerID;
        if (this.mDdnaIsStarted != started)
            this.mDdnaIsStarted = started;
    }

    @Override
    public JSONObject getAdditionalEventParams() {
        // Builds the same standard fields as agentModifyParams plus idfa and ttID, in a new object
        // rather than a caller's params.
        JSONObject additionalIntArgs = new JSONObject();
        try {
            if (mAppInfo != null && mAppInfo.getAppVer() != null)
                additionalIntArgs.put("appVersion", mAppInfo.getAppVer());
            additionalIntArgs.put("psdkVersion", mAnalytics.getPsdkVersion());
            additionalIntArgs.put("ttpversion", TTPServiceManager.getTTPVersion());
            additionalIntArgs.put("timeSinceInstall", (int) mGameTimeManager.getTotalGameTimeInSecs());
            additionalIntArgs.put("timeInSession", (int) mGameTimeManager.getTotalSessionTimeInSecs());
            additionalIntArgs.put("idfa", "NA");
            additionalIntArgs.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Extras are always merged here; there is no noExtras option.
        return TTPUtils.mergeJsons(additionalIntArgs, mExtras, true);

    }

    @Override
    public String getCustomerUserId() {
        return mUserId;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onReceivedGeo(String ipCountryCode) {
    }

    @Override
    public void removeExtras(String[] keyList) {
        // A null or empty list does nothing, and keys that are not present are skipped.
        if(keyList != null && keyList.length > 0)
            for(String key : keyList)
                if(mExtras.has(key)){
                    mExtras.remove(key);
                }
    }

    protected void setup(TTPServiceManager.ServiceMap services, EventStorage eventStorage, JSONObject agentConfig, JSONObject agentExtras) {
       super.setup(services, eventStorage,  agentConfig);
        mStoreEventsMode = false;

        // Without a messenger, mDelegate stays null; the onStop listener below checks for that.
        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) services.getService(TTPUnityMessenger.class);
        if(unityMessenger != null)
            mDelegate = new TTPUnityDeltaDnaAgentDelegate(unityMessenger);

        mExtras = new JSONObject();


        // Each call to setup registers one listener, and every app stop records a gameEnded event
        // with no params.
        mAppLifeCycleMgr.register(new AppLifeCycleOptionalListener(){
            @Override
            public void onStop() {
                super.onStop();
                Log.d(TAG, "onStop:gameEnded");
                if (mDelegate != null)
                    mDelegate.recordEvent("gameEnded");
            }
        });
    }
}
