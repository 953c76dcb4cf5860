/*
 * Analytics agent that adds fields to each event's params and hands the event to a Unity delegate
 * instead of sending it itself. The added fields are app version, TTP version, timing, a fixed
 * "NA" idfa and the ttID. The constructor looks up the Unity messenger, turns off event storage
 * and registers a lifecycle listener that reads this agent's delegate when the app stops. Extras
 * added through addExtras are kept in extraParams and merged into outgoing params by
 * agentModifyParams and getAdditionalEventParams. ddnaIsReady records the user id and the
 * readiness flag.
 */
package com.caltavia.ttplugins.analyticsagents.deltadna;

import android.text.TextUtils;
import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.deltadna.unity.DeltaDNAUnityDelegate;
import com.caltavia.ttplugins.analytics.EventStorage;
import com.caltavia.ttplugins.analytics.TTPAnalyticsAgent;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics agent that forwards DeltaDNA events to Unity.
 */
public class DeltaDNAAgent extends TTPAnalyticsAgent implements TTPAnalyticsAgent.DdnaProvider
{
    /**
     * Accumulated extra params: addExtras grows it, removeExtras shrinks it, and it is merged into
     * params for events that do not end a session.
     */
    public JSONObject extraParams;
    /**
     * Null when the services hold no Unity messenger; both event logging and the lifecycle
     * listener depend on it.
     */
    public DeltaDNAUnityDelegate unityDelegate;
    public boolean ddnaReady = false;
    /**
     * Only ddnaIsReady replaces this, and only with a non-empty user id, so it stays null until
     * then.
     */
    public String customerUserId;

    public DeltaDNAAgent(TTPServiceManager.ServiceMap services, EventStorage storage, JSONObject config, JSONObject globalConfig)
    {
        super.setup(services, storage, config);
        // Events are handed on at once rather than stored.
        mStoreEventsMode = false;

        final TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if (unityMessenger != null)
        {
            unityDelegate = new DeltaDNAUnityDelegate(unityMessenger);
        }

        extraParams = new JSONObject();

        // The listener keeps this agent and reads unityDelegate only when the app stops, so it
        // sees whatever the constructor set above.
        mAppLifeCycleMgr.register(new DeltaDNALifeCycleListener(this));

    }

    @Override
    public String getCustomerUserId()
    {
        return customerUserId;
    }

    @Override
    public String getName()
    {
        return "DeltaDNAAgent";
    }

    @Override
    public final boolean agentConfigure()
    {
        return true;
    }

    @Override
    public void addExtras(JSONObject jsonObject)
    {
        // The merged result replaces the field, so later calls build on the extras of earlier
        // ones.
        extraParams = TTPUtils.mergeJsons(extraParams,jsonObject,false);
    }

    @Override
    public final boolean agentLogEvent(String eventName, JSONObject params)
    {
        validateParams(eventName,params);
        try
        {
            // idfa is always sent as the literal "NA"; ttID falls back to "NA" when no analytics
            // instance is set.
            params.put("idfa", "NA");
            params.put("ttID",mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");
            // isNull is true for a missing key or a JSON null, so an appVersion the caller already
            // supplied is kept.
            if (params.isNull("appVersion") && mAppInfo != null && mAppInfo.getAppVer() != null)
                params.put("appVersion", mAppInfo.getAppVer());

            Log.v(getName(), "sent event - " + eventName + " with Params : " + params.toString());
            // With no Unity messenger, unityDelegate is null and this call throws; the catch logs
            // it and the method returns false.
            unityDelegate.recordEvent(eventName,params);
            return true;
        }
        catch (Exception e)
        {
            Log.e("DeltaDNAAgent", " Falied Sending " + eventName + " .Exception - " + e.getMessage());
        }
        return false;
    }

    @Override
    public final JSONObject agentModifyParams(String eventName, JSONObject params, boolean sessionEnded)
    {
        // Params that already carry both timing keys are treated as already filled in. Only the
        // extras are merged, and only while the session has not ended.
        if (params != null && params.has("timeSinceInstall") && params.has("timeInSession"))
        {
            if (!sessionEnded)
                return TTPUtils.mergeJsons(params,extraParams,true);

            return params;
        }

        try
        {
            if (params == null)
                params = new JSONObject();

            if (mAppInfo != null && mAppInfo.getAppVer() != null)
                params.put("appVersion", mAppInfo.getAppVer());
            params.put("ttpversion", TTPServiceManager.getTTPVersion());
            // Both timings are cast to int before being stored.
            params.put("timeSinceInstall",(int)mGameTimeManager.getTotalGameTimeInSecs());
            params.put("timeInSession",(int)mGameTimeManager.getTotalSessionTimeInSecs());
            // When the session has ended, params go out with the app and timing fields but without
            // the extras. If any put throws, params is returned as far as it was filled, also
            // without extras.
            if (!sessionEnded)
                return TTPUtils.mergeJsons(params,extraParams,true);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public final void agentValidateParams(String eventType,JSONObject params)
    {
        // A null event type skips the name check; the recursive call for nested objects relies on
        // this to check only their keys.
        if (eventType != null)
        {
            boolean valid = !eventType.isEmpty();
            // Example: "level_up" passes, while "Level_up" and "level up" each log a warning; the
            // check only logs and never blocks the event.
            if (valid)
                valid = (eventType.indexOf(' ') == -1) && (!Character.isUpperCase(eventType.charAt(0)));
            if (!valid)
                Log.w("DeltaDNAAgent", "eventName - " + eventType + " either empty or contains a space or starts " +
                        "with uppercase.");
        }
        Iterator<String> iter = params.keys();
        while (iter.hasNext())
        {
            String key = null;
            try
            {
                key = iter.next();
                boolean valid = true;
                // An empty key stays counted as valid, which also keeps charAt(0) from being
                // called on it.
                if (!key.isEmpty())
                    valid = (key.indexOf(' ') == -1) && (!Character.isUpperCase(key.charAt(0)));
                if (!valid)
                    Log.w("DeltaDNAAgent", "key - " + key + ". value contains either space or starts with uppercase letter.");
                Object value = params.get(key);
                // Only nested JSONObject values are checked recursively; arrays are not descended
                // into.
                if (value instanceof JSONObject)
                {
                    JSONObject nestedParams = (JSONObject) value;
                    validateParams(null,nestedParams);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceivedGeo(String geo)
    {

    }

    @Override
    public void removeExtras(String[] keys)
    {
        // A null or empty key array changes nothing, and keys absent from the extras are skipped.
        if (keys != null && keys.length > 0)
        {
            for (String key : keys)
            {
                if (extraParams.has(key))
                    extraParams.remove(key);
            }
        }
    }

    @Override
    public void ddnaIsReady(boolean isReady,String userId)
    {
        // A null or empty id keeps the previous customerUserId, while the ready flag always ends
        // up equal to isReady.
        if (!TextUtils.isEmpty(userId)) {
            this.customerUserId = userId;
        }
        if (ddnaReady != isReady)
            this.ddnaReady = isReady;
    }

    @Override
    public JSONObject getAdditionalEventParams() {
        // This local object shadows the field; the field is reached below as this.extraParams.
        JSONObject extraParams = new JSONObject();
        try{
            if (mAppInfo != null && mAppInfo.getAppVer() != null) {
                extraParams.put("appVersion", mAppInfo.getAppVer());
            }
            extraParams.put("ttpversion", TTPServiceManager.getTTPVersion());
            extraParams.put("timeSinceInstall", (int) mGameTimeManager.getTotalGameTimeInSecs());
            extraParams.put("timeInSession", (int) mGameTimeManager.getTotalSessionTimeInSecs());

            extraParams.put("idfa", "NA");
            extraParams.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");

        }catch (JSONException e){
            e.printStackTrace();
        }
        // Unlike agentModifyParams, this merges the stored extras regardless of session state.
        return TTPUtils.mergeJsons(extraParams,this.extraParams,true);
    }
}
