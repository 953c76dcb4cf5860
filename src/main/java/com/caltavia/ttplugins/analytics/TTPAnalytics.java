/*
 * Routes analytics events, user properties, extras and remote-config requests from the game to
 * analytics agents that are created by reflection and kept in a map from agent to bit mask. setup
 * reads collaborating services from the service map, reads the revenue threshold and debug flag
 * from configuration, creates the agents and registers lifecycle and geo callbacks. After that,
 * each logEvent call copies its parameters once for every agent whose mask overlaps the requested
 * target. Remote-config readiness is held back until both the provider's ready callback and the
 * APP_START resume have arrived, and listeners registered before then are queued. Ad revenue is
 * summed locally and sent only once it reaches the threshold, and restored user properties are
 * written back into local, revenue-tracker and Unity storage by key.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.analytics.unity.TTPUnityDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for all analytics related events in the service.
 * It's sole purpose is to use analytics modules to log the different events.
 */
public class TTPAnalytics implements Analytics,
        TTPService,
        RemoteFetcher,
        Analytics.RemoteValueReadyListener, Analytics.DdnaListener {

    /**
     * Key in the "additionalConfig" configuration section that sets the starting value of
     * mDebugEvents during setup; it is off when the key is missing.
     */
    private static final String ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY = "debugEvents";
    /**
     * Key in fetched remote data that overrides mDebugEvents in onGotRemoteData; when the key is
     * absent the current value is kept.
     */
    private static final String REMOTE_CONFIG_TTP_DEBUG_EVENTS_KEY = "ttpDebugEvents";

    //region Fields
    public static final String TAG = TTPAnalytics.class.getSimpleName();
    /**
     * Guards mAgentToBitTarget. logEvent, endLogEvent, the extras methods, forgetUser and getAgent
     * hold the read lock while iterating, and createAgent and disableAgent take the write lock to
     * change the map, so the map is never changed mid-iteration.
     */
    final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    /**
     * Passed unchanged as the fourth constructor argument to every agent built in createAgent.
     */
    protected JSONObject mGlobalConfig;
    /**
     * The "analytics" configuration section; createAgents looks for the per-agent sections in it.
     */
    protected JSONObject mConfig;
    public static final String CONFIG_FILE_ANALYTICS = "analytics";
    protected static final String CONFIG_KEY_DELTA_DNA = "deltaDna";
    public static final String CONFIG_KEY_AGGR_REVENUE_THRESHOLD = "aggrAdRevThreshold";
    /**
     * Each registered agent's bit mask. logEvent delivers to an agent only when mask & bitTarget
     * is non-zero. createAgents gives the deltaDna agent 1 and the Firebase agent 2, so a target
     * of 2 reaches only the second and a target of 3 reaches both. Only agents whose
     * agentConfigure returned true are entered here.
     */
    protected Map<TTPAnalyticsAgent, Long> mAgentToBitTarget;
    protected AppsFlyer mAppsFlyer;
    /**
     * These three are set in createAgent from configured agents implementing each interface, with
     * a later agent replacing an earlier one. They stay null when no agent qualifies, and each
     * method using them has a fallback for null except getIsPremiumMode.
     */
    protected TTPAnalyticsAgent.DdnaProvider mDdnaProvider;
    protected TTPAnalyticsAgent.FirebaseProvider mFirebaseProvider;
    protected TTPAnalyticsAgent.RemoteValueProvider mRemoteValueProvider;
    protected TTIDProvider mTTIDProvider;
    protected TTPUnityDelegate mUnityDelegate;
    protected TTPAppInfo mAppInfo;
    protected TTPLocalStorage mLocalStorage;
    /**
     * Listeners waiting for remote-value readiness. They stay in the set after being notified, so
     * they also receive every later onGotRemoteData call. A listener added after readiness is
     * answered at once and never stored.
     */
    protected Set<RemoteValueReadyListener> mAnalyticsRemoteValueListeners;
    /**
     * The readiness gate: mGotIsRemoteValueProviderReady records that onRemoteValueProviderReady
     * has run, mIsRemoteValueProviderReady holds its success flag, and mGotOnResumeAppStart
     * records that processOnResume has handled APP_START. Listeners are released only when both
     * "got" flags are true.
     */
    private boolean mGotIsRemoteValueProviderReady;
    private boolean mIsRemoteValueProviderReady;
    private boolean mGotOnResumeAppStart;

    protected TTPAppLifeCycleMgr mTTPAppLifeCycleMgr;
    protected EventStorage mEventStorage;
    protected TTPSessionMgr mSessionMgr;
    protected PopupMgr mPopupMgr;
    /**
     * Set to true by midSessionRemoteConfigUpdateCallbackAttached; it is static, so every instance
     * in the process shares it.
     */
    public static boolean midSessionAttachedListener;
    /**
     * Replaced as a whole by fetchMidSessionKeysAdded and null until that is first called.
     */
    public static List<String> midSessionKeys;

    /**
     * accumulateRevenue adds to mAccumulatedRevenue, and logAccumulatedRevenue sends and resets it
     * once it reaches mAggrAdRevThreshold.
     */
    private float mAggrAdRevThreshold;
    private float mAccumulatedRevenue;
    /**
     * Geo handshake with getAndSendGeoCodeAsync. mGeoReceived says a geo fetch has finished since
     * the last geo request started, and mShouldSendGeoUpdate says a caller asked for the geo
     * before that happened.
     */
    private boolean mShouldSendGeoUpdate;
    private boolean mGeoReceived;

    protected GeoService mGeoService;
    protected RevenueTracker mRevenueTracker;
    /**
     * Starts from additionalConfig in setup and can be overridden by remote data in
     * onGotRemoteData.
     */
    private boolean mDebugEvents;
    /**
     * Kept so processOnResume can hand the map to sendGameStartedEvent.
     */
    protected TTPServiceManager.ServiceMap mServiceMap;
    //endregion

    //region Constants
    protected static final String TTP_CLS_NAME_DELTA_DNA = "com.caltavia.ttplugins.analyticsagents.deltadna.DeltaDNAAgent";
    /**
     * Both names are loaded by reflection in createAgent and compared by getAgent with each
     * agent's runtime class name.
     */
    protected static final String TTP_CLS_NAME_FIREBASE = "com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent";
    //endregion

    //region CTOR
    protected TTPAnalytics() {
    }

    /**
     * setup does all the wiring, so the instance is ready for use once this constructor returns.
     * The protected no-argument constructor above runs no setup and leaves every field at its
     * default.
     */
    public TTPAnalytics(TTPServiceManager.ServiceMap serviceMap,
                        JSONObject globalConfig) {
        this.mDebugEvents = false;
        mGlobalConfig = globalConfig;
        setup(serviceMap);
    }
    //endregion

    @Override
    public boolean isDebugEvents() {
        return mDebugEvents;
    }

    /**
     * Get the TTID for the current profile
     *
     * @return TTID
     */
    public String getTTIDorNA() {
        // Returns "NA" when there is no provider or the provider returns null. getTTID, by
        // contrast, passes a null TTID from the provider straight through.
        return mTTIDProvider != null ? mTTIDProvider.getTTID() == null ? "NA" : mTTIDProvider.getTTID() : "NA";
    }

    public String getTTID() {
        return mTTIDProvider != null ? mTTIDProvider.getTTID() : "NA";
    }

    @Override
    public void setTTIDProvider(TTIDProvider ttIDProvider) {
        // Null and the provider already set are ignored, so a null argument never clears the
        // provider taken from the PrivacySettings service in setup.
        if (ttIDProvider != null && mTTIDProvider != ttIDProvider) {
            mTTIDProvider = ttIDProvider;
        }
    }

    @Override
    public void addRemoteValueAnalyticsListener(RemoteValueReadyListener listener) {
        // Readiness is delivered at once only when both the provider's ready callback and the
        // APP_START resume have already happened. Otherwise the listener is queued for
        // onRemoteValueProviderReady. A listener answered immediately is not stored, so it gets no
        // onGotRemoteData calls, and adding an already queued listener changes nothing because the
        // set ignores duplicates.
        if (mGotIsRemoteValueProviderReady && mGotOnResumeAppStart) {
            listener.onRemoteValueProviderReady(mIsRemoteValueProviderReady);
        } else {
            mAnalyticsRemoteValueListeners.add(listener);
        }
    }

    /**
     * The listener set is created before createAgents, which attaches this object to any
     * remote-value agent, so callbacks from that agent find the set already in place. The
     * lifecycle listeners are registered only after the agents exist.
     */
    protected void setup(TTPServiceManager.ServiceMap serviceMap) {
        mGeoReceived = false;
        mShouldSendGeoUpdate = false;
        {
            // A missing "additionalConfig" section becomes an empty object, so the defaults below
            // apply: a threshold of 0.01 and debug events off.
            JSONObject additionalConfig = ((TTPConfiguration) serviceMap.getService(TTPConfiguration.class)).getConfiguration("additionalConfig");
            if (additionalConfig == null)
                additionalConfig = new JSONObject();
            mAggrAdRevThreshold = (float) additionalConfig.optDouble(CONFIG_KEY_AGGR_REVENUE_THRESHOLD, 0.01f);
            mDebugEvents = additionalConfig.optBoolean(ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY, false);
            Log.d(TAG, "setup:aggrAdRevThreshold=" + mAggrAdRevThreshold);
            Log.d(TAG, "setup:debugEvents=" + mDebugEvents);
        }
        // Without a TTPUnityMessenger service, mUnityDelegate stays null; the methods that forward
        // to Unity then skip the call or pass null to the provider.
        TTPUnityMessenger ttpUnityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (ttpUnityMessenger != null)
            mUnityDelegate = new TTPUnityDelegate(ttpUnityMessenger);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mTTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        // The PrivacySettings service is the initial TTID provider; setTTIDProvider can replace it
        // later.
        mTTIDProvider = serviceMap.getService(PrivacySettings.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        mGeoService = serviceMap.getService(GeoService.class);
        mRevenueTracker = serviceMap.getService(RevenueTracker.class);
        // One event storage is shared: each agent receives it through its constructor, and its
        // lifecycle delegate is registered below.
        mEventStorage = new EventStorage(mAppInfo);

        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);
        mAgentToBitTarget = new HashMap<>();
        // The geo delegate copies the agent map under the read lock and releases the lock before
        // calling agents, so the agents' onReceivedGeo runs without mLock held and works on a
        // snapshot unaffected by later map changes.
        mGeoService.registerAnalyticsModule(new TTPGeoServiceDelegate() {
            @Override
            public void onGeoFetched(String geoCode) {
                mLock.readLock().lock();
                final Map<TTPAnalyticsAgent, Long> agents = new HashMap<>(mAgentToBitTarget);
                mLock.readLock().unlock();
                // A geo request made before any geo arrived only sets mShouldSendGeoUpdate. This
                // fetch is what finally delivers it; both flags change under the same lock as the
                // request's, so a request made meanwhile is not missed.
                synchronized (TTPAnalytics.this) {
                    mGeoReceived = true;
                    if (mShouldSendGeoUpdate) {
                        getAndSendGeoCodeAsync();
                    }
                }
                for (TTPAnalyticsAgent agent : agents.keySet()) {
                    agent.onReceivedGeo(geoCode);
                }
            }
        });
        JSONObject analyticsJSONConfig = ((TTPConfiguration)
                serviceMap.getService(TTPConfiguration.class)).getConfiguration(CONFIG_FILE_ANALYTICS);
        mServiceMap = serviceMap;
        mConfig = analyticsJSONConfig;
        mAnalyticsRemoteValueListeners = new HashSet<>();
        // mUnityDelegate is null when no TTPUnityMessenger service exists; nothing is queued then.
        if (mUnityDelegate != null)
            addRemoteValueAnalyticsListener(mUnityDelegate);
        createAgents(mConfig, mServiceMap);
        // The event storage's own lifecycle delegate is registered before the listener that runs
        // processOnResume.
        mTTPAppLifeCycleMgr.register(mEventStorage.getDelegate());
        // Every resume goes to processOnResume, which requests geo, sends game_started on
        // APP_START and releases queued readiness listeners.
        mTTPAppLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                processOnResume(sessionState);
            }
        });
        TTPFileUtils ttpFileUtils = new TTPFileUtils();
        String irFileName = mAppInfo.getCacheDir() + "/ttpsdk/ir.json";
        if (ttpFileUtils.isFileExist(irFileName)) {
            String irJson = ttpFileUtils.getStringFromFile(irFileName);
            if (irJson != null && !irJson.isEmpty()) {
                // we need only the get the file and remove it
                ttpFileUtils.removeFile(irFileName);
            }
        }
        Log.d(TAG, "PSDK FULL VERSION 6.3.0.0.4");
        // Cleared here so readiness listeners stay queued until processOnResume handles APP_START.
        mGotOnResumeAppStart = false;
        mAccumulatedRevenue = 0;
        ((TTPServiceManager) serviceMap.getService(TTPServiceManager.class)).addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                mAppsFlyer = serviceMap.getService(AppsFlyer.class);
                mPopupMgr = serviceMap.getService(PopupMgr.class);
            }
        });
    }

    /**
     * first_open is true only when the session number is at most 1 and the "psdkFirstInstall"
     * marker is absent; for example, session 1 with the marker present gives false. The event goes
     * only to agents masked with bit 2, with the event count attached.
     */
    private void sendGameStartedEvent(TTPServiceManager.ServiceMap serviceMap) {
        try {
            long sessionNumber = ((TTPSessionMgr) serviceMap.getService(TTPSessionMgr.class)).getSessionNumber();
            boolean isFirstOpen = sessionNumber <= 1;
            if (mLocalStorage.hasKey("psdkFirstInstall")) {
                Log.d(TAG, "Dont count as a new User, since PSDK marker already marked it.");
                isFirstOpen = false;
            }
            JSONObject eventParams = new JSONObject();
            eventParams.put("first_open", isFirstOpen);
            eventParams.put("is_connected", isNetworkAvailable());
            logEvent(2L, "game_started", eventParams, false, true);
        } catch (JSONException e) {
            Log.d(TAG, "setup: error while sending game_started event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    protected void processOnResume(TTPSessionMgr.SessionState sessionState) {
        // On a new session, geo is requested on a new thread when none is known and the network is
        // up, and always on APP_START. mGeoReceived is cleared first, so getAndSendGeoCodeAsync
        // defers any request until this fetch reports back.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            if ((mGeoService.getGeo() == null && isNetworkAvailable()) || sessionState == TTPSessionMgr.SessionState.APP_START) {
                mGeoReceived = false;
                runOnThread(new Runnable() {
                    @Override
                    public void run() {
                        mGeoService.connectToGEOServer();
                    }
                });
            }
        }
        // APP_START also sends game_started and opens the second readiness gate. Readiness is
        // delivered now if the provider has already reported, or if there is no remote-value
        // provider at all; in the latter case mIsRemoteValueProviderReady is still false, so
        // listeners get success=false.
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            sendGameStartedEvent(mServiceMap);
            mGotOnResumeAppStart = true;
            if (mGotIsRemoteValueProviderReady || mRemoteValueProvider == null) {
                onRemoteValueProviderReady(mIsRemoteValueProviderReady);
            }
        }
        // Every resume refreshes the "userSession" property with the current session number, for
        // example "5" in the fifth session.
        if (mSessionMgr != null) {
            Map<String, String> newUserProperties = new HashMap<>();
            newUserProperties.put("userSession", String.valueOf(mSessionMgr.getSessionNumber()));
            setUserProperties(newUserProperties);
        }
    }

    boolean isNetworkAvailable() {
        // Connectivity is checked through the activity held by mAppInfo.
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    protected void runOnThread(Runnable r) {
        // Each call starts a new thread; there is no pooling.
        new Thread(r).start();
    }

    protected void createAgents(JSONObject config, TTPServiceManager.ServiceMap serviceMap) {
        // The deltaDna agent is created, with mask 1, only when the analytics config has a
        // "deltaDna" object. The Firebase agent is always attempted, with an empty config and mask
        // 2.
        JSONObject deltaDna_config = config.optJSONObject(CONFIG_KEY_DELTA_DNA);
        if (deltaDna_config != null)
            createAgent(TTP_CLS_NAME_DELTA_DNA, deltaDna_config, serviceMap, 1L);
        createAgent(TTP_CLS_NAME_FIREBASE, new JSONObject(), serviceMap, 2L);
    }

    public void disableAgent(TTPAnalyticsAgent agent) {
        // Once removed, the agent is skipped by logEvent, the extras methods and forgetUser. Any
        // provider field set for it in createAgent keeps pointing at it.
        mLock.writeLock().lock();
        mAgentToBitTarget.remove(agent);
        mLock.writeLock().unlock();
    }

    public void createAgent(String agentClassName, JSONObject config, TTPServiceManager.ServiceMap serviceMap, long bitTarget) {
        // The named class needs a public constructor taking (ServiceMap, EventStorage, JSONObject,
        // JSONObject), and a null config returns before anything is tried. Any exception, whether
        // from a missing class, a missing constructor, the constructor itself or agentConfigure,
        // is logged and the agent is dropped. Only an agent whose agentConfigure returns true goes
        // into the map and can become a provider.
        if (config == null)
            return;
        TTPAnalyticsAgent agent = null;
        boolean agentInitialized = false;
        try {
            agent = (TTPAnalyticsAgent) Class.forName(agentClassName)
                    .getConstructor(TTPServiceManager.ServiceMap.class, EventStorage.class, JSONObject.class, JSONObject.class)
                    .newInstance(serviceMap, mEventStorage, config, mGlobalConfig);
            // This object is attached as a listener before agentConfigure runs, so callbacks fired
            // during configuration reach it; the attachment is not undone if configuration then
            // fails.
            if (agent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                ((TTPAnalyticsAgent.RemoteValueProvider) agent).addAnalyticsListener(this);
            }
            agent.setAnalytics(this);
            agentInitialized = agent.agentConfigure();
        } catch (Exception e) {
            Log.e(TAG, "failed to create class " + agentClassName + ". Exception - " + e.getMessage());
        }
        if (agent != null && agentInitialized) {
            mLock.writeLock().lock();
            mAgentToBitTarget.put(agent, bitTarget);
            mLock.writeLock().unlock();
            if (agent instanceof TTPAnalyticsAgent.DdnaProvider) {
                mDdnaProvider = (TTPAnalyticsAgent.DdnaProvider) agent;
            }
            if (agent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                mRemoteValueProvider = (TTPAnalyticsAgent.RemoteValueProvider) agent;
            }
            if (agent instanceof TTPAnalyticsAgent.FirebaseProvider) {
                mFirebaseProvider = (TTPAnalyticsAgent.FirebaseProvider) agent;
            }
        }
    }

    public boolean getIsPremiumMode() {
        // Requires a remote-value provider; with none, this call throws a NullPointerException.
        return mRemoteValueProvider.isPremiumMode();
    }

    public TTPAnalyticsAgent getAgent(String agentClassName) {
        // Linear search by exact class name under the read lock; returns the first match, or null
        // when no agent matches.
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            if (agent.getClass().getName().equals(agentClassName)) {
                mLock.readLock().unlock();
                return agent;
            }
        }
        mLock.readLock().unlock();
        return null;
    }

    //region Analytics interface implementation
    @Override
    public void logEvent(long bitTarget, String redshiftName, JSONObject eventParams,
                         boolean sendTTId, boolean attachEventCount, boolean wrapEventParamsValuesToStringType) {
        // Delivers the event to each agent whose mask shares a bit with bitTarget. A null
        // eventParams is replaced by an empty object, and each agent gets its own copy made by a
        // toString and parse round trip, so one agent's changes never reach the next. A
        // JSONException stops delivery to the remaining agents and is only logged. The read lock
        // is held for the whole loop.
        mLock.readLock().lock();
        try {
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                if ((mAgentToBitTarget.get(agent) & bitTarget) != 0) {
                    if (agent != null) {
                        if (eventParams == null) {
                            eventParams = new JSONObject();
                        }
                        JSONObject params = new JSONObject(eventParams.toString());
                        agent.logEvent(redshiftName, params, sendTTId, attachEventCount, wrapEventParamsValuesToStringType);
                    }
                }
            }
        } catch (JSONException ex) {
            Log.v(TAG, "failed to log event due to json exception - " + ex.getMessage());
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void logEvent(long bitTarget, String redshiftName, JSONObject eventParams,
                         boolean sendTTId, boolean attachEventCount) {
        // Fills in wrapEventParamsValuesToStringType=false; the four-argument form below also sets
        // attachEventCount=false.
        this.logEvent(bitTarget, redshiftName, eventParams, sendTTId, attachEventCount, false);
    }

    @Override
    public void logEvent(long bitTarget, String redshiftName, JSONObject eventParams, boolean sendTTId) {
        this.logEvent(bitTarget, redshiftName, eventParams, sendTTId, false);
    }

    /**
     * A string that fails to parse is logged and sent as null, which the main overload turns into
     * an empty object, so the event is still logged without parameters.
     */
    public void logEvent(long bitTarget, String redshiftName, String strEventParams, boolean sendTTId, boolean attachEventCount) {
        JSONObject json = null;
        try {
            if (strEventParams != null)
                json = new JSONObject(strEventParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.logEvent(bitTarget, redshiftName, json, sendTTId, attachEventCount);
    }

    @Override
    public void endLogEvent(String eventname, Object eventParams) {
        // Only a JSONObject, a Map or a String is accepted; anything else, including null, ends
        // the call without notifying agents.
        if (!(eventParams instanceof JSONObject) && !(eventParams instanceof Map) && !(eventParams instanceof String)) {
            Log.v(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
            return;
        }
        // Unlike logEvent, every registered agent is notified whatever its mask.
        if (eventParams instanceof JSONObject) {
            mLock.readLock().lock();
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                // Each agent gets its own copy, as in logEvent, so one agent's fields don't reach the next.
                try {
                    agent.endTimedEvent(eventname, new JSONObject(eventParams.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mLock.readLock().unlock();
        } else if (eventParams instanceof Map) {
            // A Map is converted to a JSONObject, and the call recurses into the branch above.
            try {
                endLogEvent(eventname, new JSONObject((Map) eventParams));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            // A String that fails to parse leaves json null, and the recursive call then returns
            // at the type check, so no agent is notified.
            JSONObject json = null;
            try {
                json = new JSONObject((String) eventParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            endLogEvent(eventname, json);
        }

    }

    @Override
    public boolean getRemoteValue(String key, double default_value) {
        // Results go to mUnityDelegate, which may be null; the method returns false when there is
        // no provider.
        boolean result = false;
        if (mRemoteValueProvider != null) {
            result = mRemoteValueProvider.getRemoteValue(key, mUnityDelegate, default_value);
        }

        return result;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(String listOfKeys, double default_value) {
        // Keys are split on ';' and collected into a set, so "a;b;a" requests {a, b}. A null
        // listOfKeys throws before the provider is checked.
        String[] keys = listOfKeys.split(";");
        Set<String> keysSet = new HashSet<>(Arrays.asList(keys));
        boolean result = false;
        if (mRemoteValueProvider != null) {
            result = mRemoteValueProvider.getRemoteDictionaryForKeys(keysSet, mUnityDelegate, default_value);
        }
        return result;
    }

    @Override
    public boolean getRemoteValue(String key, double default_value, Analytics.RemoteValueRequestListener listener) {
        // When there is no provider the listener is still called, with null, so a caller waiting
        // on it is released; the method returns false in that case.
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getRemoteValue(key, listener, default_value);
        } else if (listener != null) {
            listener.onValueFetchComplete(null);
        }
        return false;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(Set<String> listOfKeys, double default_value, Analytics.RemoteDictionaryRequestListener listener) {
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getRemoteDictionaryForKeys(listOfKeys, listener, default_value);
        } else if (listener != null) {
            listener.onDictionaryFetchComplete(null);
        }
        return false;
    }

    @Override
    public String getStringValue(String key) {
        // Never returns null: the result is "" when there is no provider or the provider returns
        // null.
        String result = "";
        if (mRemoteValueProvider != null) {
            result = mRemoteValueProvider.getStringValue(key);
            if (result == null) {
                result = "";
            }
        }

        return result;
    }

    @Override
    public boolean didFetchComplete() {
        // Returns true when there is no provider, so without one no fetch is ever reported as
        // pending.
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.didFetchComplete();
        }
        return true;
    }

    @Override
    public void setUserProperties(Map<String, String> newProperties) {
        // Without a remote-value provider, each property is written separately into
        // LocalUserPropertyManager, the same store that getUserPropertiesJSON reads.
        if (mRemoteValueProvider != null) {
            mRemoteValueProvider.setUserProperties(newProperties);
        } else {
            for (String key : newProperties.keySet()) {
                LocalUserPropertyManager
                        .Companion
                        .getInstance(mAppInfo.getActivity().getApplicationContext())
                        .setUserProperty(key, newProperties.get(key));
            }
        }
    }

    @Override
    public void setUserProperties(String[] key, String[] value) {
        // Pairs key[i] with value[i]. value needs at least key.length entries, and a repeated key
        // keeps its last value.
        HashMap<String, String> props = new HashMap<>();

        for (int i = 0; i < key.length; i++) {
            props.put(key[i], value[i]);
        }

        setUserProperties(props);
    }

    @Override
    public void addExtras(JSONObject extraJson) {
        // Every agent receives the same JSONObject instance, unlike the per-agent copies made in
        // logEvent.
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            agent.addExtras(extraJson);
        }
        mLock.readLock().unlock();
    }

    public void addExtras(String extraJson) {
        // A null string is ignored. The parse runs under the read lock before any agent is called,
        // so an unparseable string reaches no agent.
        if (extraJson == null) return;
        mLock.readLock().lock();
        try {
            JSONObject json = new JSONObject(extraJson);

            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                agent.addExtras(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLock.readLock().unlock();

    }

    @Override
    public void removeExtras(String extraJson) {
        // Keys are ';'-separated; a null string leaves every agent untouched.
        mLock.readLock().lock();
        if (extraJson != null) {
            String[] keys = extraJson.split(";");
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                agent.removeExtras(keys);
            }
        }
        mLock.readLock().unlock();

    }

    @Override
    public void forgetUser() {
        // Every registered agent is told to forget the user, whatever its mask.
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            agent.forgetUser();
        }
        mLock.readLock().unlock();
    }

    @Override
    public String getCustomerUserId() {
        // Taken from the deltaDna agent only; null when that agent is not registered.
        String v = null;
        TTPAnalyticsAgent agent = getAgent(TTP_CLS_NAME_DELTA_DNA);
        if (agent != null)
            v = agent.getCustomerUserId();
        return v;
    }

    @Override
    public String getGeoCode() {
        return mGeoService.getGeo();
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.3.0.0.4");
    }

    @Override
    public JSONObject fetch() {
        // Returns null without a remote-value provider; fetchInternal below does the same for the
        // internal config.
        JSONObject published = null;
        if (mRemoteValueProvider != null)
            published = mRemoteValueProvider.getConfig();

        return published;
    }

    @Override
    public JSONObject fetchInternal() {
        JSONObject internal = null;
        if (mRemoteValueProvider != null)
            internal = mRemoteValueProvider.getInternalConfig();

        return internal;
    }

    @Override
    public void registerToFetcher(RemoteValueReadyListener listener) {
        // Registers through the same gate as addRemoteValueAnalyticsListener, so a listener added
        // before readiness is queued.
        addRemoteValueAnalyticsListener(listener);
    }
    //endregion

    @Override
    public void onRemoteValueProviderReady(boolean success) {
        // The result is recorded first, so listeners added later can be answered from the stored
        // flags. Queued listeners are notified only if the APP_START resume has already happened;
        // otherwise processOnResume calls this method again at that point. The set is not cleared,
        // so a second call notifies the same listeners again.
        mGotIsRemoteValueProviderReady = true;
        mIsRemoteValueProviderReady = success;
        if (mGotOnResumeAppStart) {
            for (Analytics.RemoteValueReadyListener listener : mAnalyticsRemoteValueListeners) {
                listener.onRemoteValueProviderReady(success);
            }
        }
    }

    @Override
    public void midSessionConfigReady(JSONObject updatedConfig) {
        // Forwarded only when a Unity delegate exists; otherwise the updated config is dropped
        // here.
        if (mUnityDelegate != null) {
            mUnityDelegate.midSessionConfigReady(updatedConfig);
        }
    }

    @Override
    public void onGotRemoteData(JSONObject config, RemoteConfigError err) {
        // Queued listeners receive the data first. Then "ttpDebugEvents" in the fetched config may
        // override mDebugEvents; a null config leaves it unchanged.
        for (Analytics.RemoteValueReadyListener listener : mAnalyticsRemoteValueListeners) {
            listener.onGotRemoteData(config, err);
        }
        if (config != null) {
            mDebugEvents = config.optBoolean(REMOTE_CONFIG_TTP_DEBUG_EVENTS_KEY, mDebugEvents);
            Log.d(TAG, "onGotRemoteData:debugEvents=" + mDebugEvents);
        }
    }

    @Override
    public String getFirebaseInstanceId() {
        // Returns "NA" when no Firebase provider was registered.
        String result = "NA";
        if (mFirebaseProvider != null) {
            result = mFirebaseProvider.getFirebaseInstanceId();
        } else {
            Log.v(TAG, "getFirebaseInstanceId: mFirebaseProvider is null, returning NA");
        }
        return result;
    }

    @Override
    public void setFirebaseInstanceId(String instanceId) {
        if (mFirebaseProvider != null) {
            mFirebaseProvider.setFirebaseInstanceId(instanceId);
        } else {
            Log.v(TAG, "setFirebaseInstanceId: mFirebaseProvider is null");
        }
    }

    @Override
    public String getFirebaseCurrentConfig() {
        // Returns "" when there is no remote-value provider.
        String result = "";
        if (mRemoteValueProvider != null) {
            result = mRemoteValueProvider.getFirebaseCurrentConfig();
        } else {
            Log.v(TAG, "getFirebaseCurrentConfig: mRemoteValueProvider is null");
        }
        return result;
    }

    @Override
    public void ddnaIsReady(boolean success, String userId) {
        // Passed on only when a configured agent implements DdnaProvider.
        if (mDdnaProvider != null) {
            mDdnaProvider.ddnaIsReady(success, userId);
        }
    }

    @Override
    public synchronized void getAndSendGeoCodeAsync() {
        // Shares the instance lock with the geo delegate in setup. Until a geo fetch has finished
        // since the last request, the call only records the wish, and the delegate calls back here
        // on arrival. Once geo is known, it clears the wish and hands mGeoService.getGeo() to
        // Unity on a new thread; without a Unity delegate nothing is sent, though the flag is
        // still cleared.
        if (!mGeoReceived) {
            mShouldSendGeoUpdate = true;
            return;
        }
        mShouldSendGeoUpdate = false;
        if (mUnityDelegate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mUnityDelegate.onGeoReady(mGeoService.getGeo());
                }
            }).start();
        }
    }

    @Override
    public void accumulateRevenue(float amount) {
        // Every call checks the threshold at once. With the default threshold of 0.01, adding
        // 0.004 and then 0.007 gives 0.011, which sends user_ad_revenue with 0.011 and resets the
        // sum to 0.
        mAccumulatedRevenue += amount;
        logAccumulatedRevenue();
    }

    private void resetAccumulatedRevenue() {
        mAccumulatedRevenue = 0;
    }

    @Override
    public void logAccumulatedRevenue() {
        // Below the threshold nothing is sent and the sum is kept. At or above it, the sum goes to
        // agents masked with bit 2 and to AppsFlyer when present, and is then reset to 0. The
        // reset also follows a JSONException, so that amount is not sent.
        if (mAccumulatedRevenue < mAggrAdRevThreshold) {
            Log.d(TAG, "logAccumulatedRevenue: accumulated is less than " + mAggrAdRevThreshold + ": " + mAccumulatedRevenue);
            return;
        }
        try {
            JSONObject eventParams = new JSONObject();
            Log.d(TAG, "logAccumulatedRevenue: accumulated is " + mAccumulatedRevenue);
            eventParams.put("revenue", mAccumulatedRevenue);
            logEvent(2L, "user_ad_revenue", eventParams, false, true);
            if (mAppsFlyer != null) {
                mAppsFlyer.reportAccumulatedAdRevenue(mAccumulatedRevenue);
            }
        } catch (JSONException e) {
            Log.d(TAG, "logAccumulatedRevenue: error while sending user_ad_revenue event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        resetAccumulatedRevenue();
    }

    public String getAdditionalEventParamsJson() {
        // Taken from the deltaDna agent; null when that agent is absent or has no additional
        // parameters.
        TTPAnalyticsAgent agent = getAgent(TTP_CLS_NAME_DELTA_DNA);
        if (agent != null) {
            JSONObject json = agent.getAdditionalEventParams();
            if (json != null)
                return json.toString();
        }
        return null;
    }

    @Override
    public String getUserPropertiesJSON() {
        // Built from LocalUserPropertyManager's stored properties, serialized as a JSON object
        // string.
        return (new JSONObject(LocalUserPropertyManager
                .Companion
                .getInstance(mAppInfo.getActivity().getApplicationContext())
                .getAllUserProperties()
        )).toString();
    }

    @Override
    public void restoreUserProperties(String restoreId, String jsonProperties) {
        // If progress_id is present and local storage exists, it replaces the stored client id,
        // and a userRestoredFromGame event records the old and new ids. Every key, progress_id
        // included, is then stored as a string in the property map and passed to
        // updateLocalPropertyValue, where progress_id falls to the default branch. Finally all
        // properties go out through setUserProperties. Unparseable JSON is logged and nothing is
        // restored.
        Log.d(TAG, "restoreUserProperties:: accountId: " + restoreId + " properties: " + jsonProperties);
        try {
            Map<String, String> properties = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject(jsonProperties);
            if (jsonObject.has("progress_id")) {
                String restoredProgressId = jsonObject.getString("progress_id");
                // take a backup of the original ttpClientId for logging an event later
                if (mLocalStorage != null) {
                    String discardedProgressId = TTPUtils.getTTClientId(mLocalStorage);
                    TTPUtils.setClientId(mLocalStorage, restoredProgressId);
                    sendUserRestoredFromGameEvent(restoreId, discardedProgressId, restoredProgressId);
                } else {
                    Log.d(TAG, "restoreUserProperties:: local storage is null didn't update ttpClientId");
                }
                // to make sure progressId is updated with the user property
                properties.put("progress_id", restoredProgressId);
            } else {
                Log.d(TAG, "restoreUserProperties:: progress_id not passed from unity, will not restore/update ttClientId");
            }
            Iterator<String> keysIterator = jsonObject.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                Object value = jsonObject.get(key);
                properties.put(key, String.valueOf(value));
                updateLocalPropertyValue(key, value);
            }
            setUserProperties(properties);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "restoreUserProperties:: properties json is not valid");
        }
    }

    private void updateLocalPropertyValue(String propertyKey, Object propertyValue) {
        // Known keys are routed to storage: adECPM to local storage as "ttpFirstAdECPM", the
        // interstitial and rewarded show and revenue keys and ttpAdRev to the revenue tracker, and
        // the purchase keys to Unity's player prefs. The first four keys are accepted and ignored,
        // and values that fail to convert are logged and skipped.
        switch (propertyKey) {
            case "custom_segment_name":
            case "soft_currency":
            case "hard_currency":
            case "userLevel":
                // do nothing for now
                break;
            case "adECPM":
                if (mLocalStorage != null) {
                    Float adECPM =  getFloat(propertyValue);
                    if (adECPM != null) {
                        mLocalStorage.setFloat("ttpFirstAdECPM", adECPM.floatValue());
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + propertyKey + " value=" + propertyValue);
                    }
                }
                break;
            case "ttpInterShows":
                if (mRevenueTracker != null) {
                    Integer adShows = getInt(propertyValue);
                    if (adShows != null) {
                        mRevenueTracker.updateLocalAdShows(TTPAdType.INTERSTITIALS, adShows);
                    } else{
                        Log.w(TAG, "restoreUserProperties:: invalid int for key=" + propertyKey + " value=" + propertyValue);
                    }
                }
                break;
            case "ttpInterRev":
                if (mRevenueTracker != null) {
                    Float adRev = getFloat(propertyValue);
                    if (adRev != null) {
                        mRevenueTracker.updateLocalAdRevenue(TTPAdType.INTERSTITIALS, adRev);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + propertyKey + " value=" + propertyValue);
                    }
                }
                break;
            case "ttpRvShows":
                if (mRevenueTracker != null) {
                    Integer adShows = getInt(propertyValue);
                    if (adShows != null) {
                        mRevenueTracker.updateLocalAdShows(TTPAdType.REWARDED_ADS, adShows);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid int for key=" + propertyKey + " value=" + propertyValue);
                    }
                }
                break;
            case "ttpRvRev":
                if (mRevenueTracker != null) {
                    Float adRev = getFloat(propertyValue);
                    if (adRev != null) {
                        mRevenueTracker.updateLocalAdRevenue(TTPAdType.REWARDED_ADS, adRev);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + propertyKey + " value=" + propertyValue);
                    }
                }
                break;
            case "ttpAdRev":
                if (mRevenueTracker != null) {
                    Float adRev = getFloat(propertyValue);
                    if (adRev != null) {
                        mRevenueTracker.updateTotalAdRevenue(adRev);
                    } else {
                        Log.w(TAG, "restoreUserProperties:: invalid float for key=" + propertyKey + " value=" + propertyValue);
                    }
                }
                break;
            case "ttpInAppRevenue":
                // Stored under "ttpStoredPurchases", not under its own key as the other two
                // purchase values are.
                Float purchaseValue = getFloat(propertyValue);
                if (purchaseValue != null) {
                    // this just sets the local storage values, no need ot check if already set
                    setFloatValueInUnityStorage("ttpStoredPurchases", purchaseValue);
                } else {
                    Log.w(TAG, "restoreUserProperties:: invalid float for key=" + propertyKey + " value=" + propertyValue);
                }
                break;
            case "ttpFirstPurchaseValue":
                Float firstPurchaseValue = getFloat(propertyValue);
                if (firstPurchaseValue != null) {
                    // this just sets the local storage values, no need ot check if already set
                    setFloatValueInUnityStorage(propertyKey, firstPurchaseValue);
                } else {
                    Log.w(TAG, "restoreUserProperties:: invalid float for key=" + propertyKey + " value=" + propertyValue);
                }
                break;
            case "ttpInAppPurchases":
                Integer purchases = getInt(propertyValue);
                if (purchases != null) {
                    // this just sets the local storage values, no need ot check if already set
                    setIntValueInUnityStorage(propertyKey, purchases);
                } else {
                    Log.w(TAG, "restoreUserProperties:: invalid int for key=" + propertyKey + " value=" + propertyValue);
                }
                break;
            default:
                // not doing anything by default, just log. this shouldn't happen
                Log.d(TAG, "restoreUserProperties:: updateLocalPropertyValue:: unknown key, this shouldn't happen " +
                        "key: " + propertyKey + " value: " + propertyValue);
        }
    }

    private Integer getInt(Object value) {
        // Numbers are truncated by intValue, so 3.9 gives 3. Strings must parse as integers, so
        // "3.9" gives null, and any other type also gives null.
        if (value == null) return null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid integer value: " + value);
                return null;
            }
        }
        return null;
    }

    private Float getFloat(Object value) {
        // Works like getInt but parses floats, so "2.5" gives 2.5f; booleans and other non-number
        // types give null.
        if (value == null) return null;
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.parseFloat((String) value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid float value: " + value);
                return null;
            }
        }
        return null;
    }

    private void setFloatValueInUnityStorage(String key, float value) {
        // Writes go to Unity's player prefs for the current activity, a store separate from
        // mLocalStorage.
        TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity()).setFloat(key, value);
    }

    private void setIntValueInUnityStorage(String key, int value) {
        TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity()).setInt(key, value);
    }

    private void sendUserRestoredFromGameEvent(String accountId, String discardedProgressId, String restoredProgressId) {
        // Sent only to agents masked with bit 2, with the event count attached.
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("accountId", accountId);
            eventParams.put("discardedProgressId", discardedProgressId);
            eventParams.put("restoredProgressId", restoredProgressId);
            logEvent(2L, "userRestoredFromGame", eventParams, false, true);
        } catch (JSONException e) {
            Log.d(TAG, "setup: error while sending userRestoredFromGame event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason reason) {
        // The reason is only logged, since the provider's fetch takes no argument. Without a
        // provider nothing is fetched.
        if (mRemoteValueProvider != null) {
            Log.e(TAG, "::triggerMidSessionConfigFetch: " + reason);
            mRemoteValueProvider.triggerMidSessionConfigFetch();
            return;
        }

        Log.w(TAG, "::triggerMidSessionConfigFetch: mid session not enabled.");
    }

    public static void midSessionRemoteConfigUpdateCallbackAttached() {
        Log.e(TAG, "::midSessionRemoteConfigUpdateCallbackAttached");
        // Static, so it affects every instance and can be called before any TTPAnalytics exists.
        midSessionAttachedListener = true;
    }

    public static void fetchMidSessionKeysAdded(String[] keys) {
        Log.e(TAG, "::fetchMidSessionKeysAdded: " + Arrays.toString(keys));
        // Arrays.asList returns a fixed-size list backed by the given array, so later writes to
        // that array show up in midSessionKeys.
        midSessionKeys = Arrays.asList(keys);
    }
}
