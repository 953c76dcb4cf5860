/*
 * Drives the analytics module through a full service manager setup and checks what reaches each
 * agent. DDNA events show up as OnDDNALogEventCalled messages in UnityPlayer.messages. Firebase
 * events, user properties and remote config values are read from the FirebaseAnalytics and
 * FirebaseRemoteConfig instances. setUp clears the static Unity message list and the static
 * mid-session fields of TTPAnalytics, then seeds remote config server values before setup, because
 * setup starts the first fetch and static state would otherwise leak between tests. Fetch results
 * and held Firebase events are delivered only when the main looper is idled, so tests call idle()
 * before checking them.
 */
package com.caltavia.ttplugins.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.caltavia.ttplugins.analytics.unity.TTPUnityDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TTPAnalyticsTest {
    /**
     * Prefix of a message carrying a DDNA event; the rest of the message is the event JSON
     * followed by a closing parenthesis.
     */
    private static final String DDNA = "TTPluginsGameObject.OnDDNALogEventCalled(";
    private ActivityController<Activity> controller;
    private Activity activity;
    private TTPServiceManager sm;
    private TTPAnalytics analytics;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // These fields are static and shared by every TTPAnalytics instance. Resetting them keeps
        // a mid-session callback attached in one test from changing another test's mid-session
        // fetch.
        TTPAnalytics.midSessionAttachedListener = false;
        TTPAnalytics.midSessionKeys = null;
        Map<String, String> server = new HashMap<>();
        server.put("coins", "7");
        server.put("ttpDebugEvents", "true");
        // Server values must be in place before setup, whose first fetch reads them. coins and
        // ttpDebugEvents are checked later against these values.
        FirebaseRemoteConfig.setServerValues(server);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
        sm = new TTPServiceManager();
        sm.setup(activity, false);
        // The cast holds because setup loads TTPAnalytics as the analytics module.
        analytics = (TTPAnalytics) sm.getAnalytics();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        // Copies the list under the class lock, since messages can be appended from other threads
        // while tests poll them.
        synchronized (UnityPlayer.class) {
            return new ArrayList<>(UnityPlayer.messages);
        }
    }

    private static boolean unity(String line) {
        return unityMessages().contains("TTPluginsGameObject." + line);
    }

    /** The params of the last DeltaDNA event of that name sent to Unity, or null. */
    private static JSONObject ddna(String name) throws Exception {
        JSONObject found = null;
        for (String m : unityMessages()) {
            if (!m.startsWith(DDNA)) continue;
            // Cuts off the prefix and the trailing parenthesis to get the event object; a message
            // whose remainder is not valid JSON throws here.
            JSONObject o = new JSONObject(m.substring(DDNA.length(), m.length() - 1));
            // Keeps overwriting found, so the last matching event wins.
            if (name.equals(o.optString("eventName"))) found = o.getJSONObject("eventParams");
        }
        return found;
    }

    private FirebaseAnalytics fb() {
        return FirebaseAnalytics.getInstance(activity);
    }

    private List<Bundle> fbEvents(String name) {
        List<Bundle> found = new ArrayList<>();
        // events holds name and bundle pairs in the order they were logged.
        for (Map.Entry<String, Bundle> e : fb().events) if (e.getKey().equals(name)) found.add(e.getValue());
        return found;
    }

    private Bundle fbEvent(String name) {
        List<Bundle> found = fbEvents(name);
        // Returns the last event of that name, or null when none was logged.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The setup's services that an analytics module takes. */
    private HashMap<Class<?>, Object> services() {
        HashMap<Class<?>, Object> map = new HashMap<>();
        // Copies only these services from the setup, so a test can swap or remove one before
        // building another module.
        for (Class<?> c : new Class<?>[]{TTPConfiguration.class, TTPUnityMessenger.class, TTPAppInfo.class, TTPAppLifeCycleMgr.class,
                TTPLocalStorage.class, TTPSessionMgr.class, TTPServiceManager.class, TTPGameTimeManager.class, GeoService.class})
            map.put(c, sm.getService(c));
        return map;
    }

    /** Another analytics module over the setup's services (and the geo service given, if any). */
    private TTPAnalytics newAnalytics(GeoService geo) {
        HashMap<Class<?>, Object> map = services();
        if (geo != null) map.put(GeoService.class, geo);
        // Reuses the setup's global configuration, so a second module reads the same settings as
        // the first.
        return new TTPAnalytics(new TTPServiceManager.ServiceMap(map), sm.getGlobalConfiguration());
    }

    @Test
    public void a1_eventsReachTheAgentsOfTheirBitTargetEachWithItsOwnCopy() throws Exception {
        assertNotNull(ddna("ttplugins_initialized"));
        assertNull(fbEvent("ttplugins_initialized")); // Firebase holds events until its first fetch completes
        idle();
        assertNotNull(fbEvent("ttplugins_initialized"));

        JSONObject p = new JSONObject("{\"a\":1}");
        // The first argument is a bit target: 1 sends to DDNA only, 2 to Firebase only, and 3 to
        // both.
        analytics.logEvent(1, "ddna_only", p, false);
        analytics.logEvent(2, "fb_only", p, false);
        analytics.logEvent(3, "both", p, true);
        assertNull(fbEvent("ddna_only"));
        assertNull(ddna("fb_only"));
        JSONObject d = ddna("both");
        assertEquals(1, d.getInt("a"));
        // DDNA's copy gains idfa and timeInSession on top of the caller's params.
        assertEquals("NA", d.getString("idfa"));
        assertTrue(d.has("timeInSession"));
        Bundle f = fbEvent("both");
        // An int param arrives in the Firebase bundle as a Long.
        assertEquals(1L, f.get("a"));
        assertEquals("NA", f.getString("ttID"));
        assertFalse(f.containsKey("idfa")); // DeltaDNA's additions stay in its copy
        // The caller's object is left untouched by either agent's additions.
        assertEquals("{\"a\":1}", p.toString());
    }

    @Test
    public void endedEventGivesEachAgentItsOwnParams() throws Exception {
        JSONObject params = new JSONObject().put("level", 3);
        analytics.endLogEvent("levelDone", params);
        idle();
        assertEquals("{\"level\":3}", params.toString()); // DeltaDNA's fields went into a copy
        // ttpversion is among the fields added for DDNA, so its absence shows that Firebase got a
        // separate copy.
        assertFalse(fbEvent("levelDone").containsKey("ttpversion"));
    }

    @Test
    public void a2_extrasAreAddedToEveryAgentsEventsUntilRemoved() throws Exception {
        idle();
        // Extras arrive as a JSON string and are merged into every event logged afterwards.
        analytics.addExtras("{\"level\":5}");
        analytics.logEvent(3, "e1", null, false);
        assertEquals(5, ddna("e1").getInt("level"));
        assertEquals(5L, fbEvent("e1").get("level"));
        // Keys are separated by semicolons; removing other, which was never added, is accepted.
        analytics.removeExtras("level;other");
        analytics.logEvent(3, "e2", null, false);
        assertFalse(ddna("e2").has("level"));
        assertFalse(fbEvent("e2").containsKey("level"));
    }

    @Test
    public void a3_remoteValuesAnsweredAfterTheFetchAndReadinessReleasedAfterAppStart() throws Exception {
        List<String> got = new ArrayList<>();
        // The delegate records each callback as method(message), so the test can look for exact
        // strings.
        analytics.addRemoteValueAnalyticsListener(new TTPUnityDelegate((m, msg) -> got.add(m + "(" + msg + ")")));
        assertFalse(analytics.didFetchComplete());
        // The value is asked for before the fetch completes, so the answer is deferred rather than
        // given from the default.
        analytics.getRemoteValue("coins", 1.0);
        assertTrue(got.isEmpty()); // app start came, readiness not yet
        idle();
        assertTrue(analytics.didFetchComplete());
        assertTrue(got.contains("OnRemoteValueProviderReady(true)"));
        assertTrue(unity("OnRemoteValueProviderReady(true)"));
        // The deferred request for coins is answered with the fetched 7, not the default 1.0.
        assertTrue(unity("OnValueFetchComplete(7)"));
        analytics.getRemoteDictionaryForKeys("coins;gems", 2.5);
        // The dictionary answer is the newest Unity message; its JSON runs from the first brace to
        // just before the closing parenthesis.
        String dict = unityMessages().get(unityMessages().size() - 1);
        JSONObject o = new JSONObject(dict.substring(dict.indexOf('{'), dict.length() - 1));
        assertEquals("7", o.getString("coins"));
        // gems has no server value, so the default 2.5 comes back as a number, while coins comes
        // back as the string "7".
        assertEquals(2.5, o.getDouble("gems"), 0);
        assertEquals("7", analytics.getStringValue("coins"));
        assertTrue(analytics.isDebugEvents()); // ttpDebugEvents from the remote config

        analytics.triggerMidSessionConfigFetch(null); // no mid-session callback attached: nothing fetched
        TTPAnalytics.midSessionRemoteConfigUpdateCallbackAttached();
        // Only keys registered here are reported mid-session, which is why gems is left out of the
        // answer.
        TTPAnalytics.fetchMidSessionKeysAdded(new String[]{"coins"});
        Map<String, String> server = new HashMap<>();
        server.put("coins", "9");
        server.put("gems", "3");
        // The new server values are seen only by the next fetch.
        FirebaseRemoteConfig.setServerValues(server);
        analytics.triggerMidSessionConfigFetch(null);
        idle();
        assertTrue(unity("OnMidSessionConfigReady({\"coins\":\"9\"})"));
        // The earlier fetch without an attached callback sent nothing, so exactly one mid-session
        // message arrives.
        assertEquals(1, unityMessages().stream().filter(m -> m.contains("OnMidSessionConfigReady")).count());
    }

    @Test
    public void readinessBeforeAppStartIsHeldUntilAppStart() {
        // A second module is built after setup; idling lets its fetch complete before any app
        // start reaches it.
        TTPAnalytics second = newAnalytics(null);
        idle();
        List<String> got = new ArrayList<>();
        second.addRemoteValueAnalyticsListener(new TTPUnityDelegate((m, msg) -> got.add(m + "(" + msg + ")")));
        // Readiness is held back until app start, not dropped.
        assertTrue(got.isEmpty());
        second.processOnResume(TTPSessionMgr.SessionState.APP_START);
        assertTrue(got.contains("OnRemoteValueProviderReady(true)"));
        List<String> late = new ArrayList<>();
        second.addRemoteValueAnalyticsListener(new TTPUnityDelegate((m, msg) -> late.add(m + "(" + msg + ")")));
        // A listener added after readiness is told at once, and exactly once.
        assertEquals("[OnRemoteValueProviderReady(true)]", late.toString());
    }

    @Test
    public void withoutUnityMessengerOrAdditionalConfigTheOtherListenersAndAgentsStillRun() {
        HashMap<Class<?>, Object> map = services();
        map.remove(TTPUnityMessenger.class);
        // readConfig is overridden so that additionalConfig reads as absent while every other
        // config loads normally.
        map.put(TTPConfiguration.class, new TTPConfiguration(new TTPAppInfo(activity)) {
            @Override
            protected JSONObject readConfig(String name) {
                return name.equals("additionalConfig") ? null : super.readConfig(name);
            }
        });
        TTPAnalytics second = new TTPAnalytics(new TTPServiceManager.ServiceMap(map), sm.getGlobalConfiguration());
        idle();
        List<String> got = new ArrayList<>();
        second.addRemoteValueAnalyticsListener(new TTPUnityDelegate((m, msg) -> got.add(m + "(" + msg + ")")));
        second.processOnResume(TTPSessionMgr.SessionState.APP_START);
        assertTrue(got.contains("OnRemoteValueProviderReady(true)"));
        // The cast selects the overload that takes params as a String.
        second.logEvent(2, "no_params", (String) null, false, false); // sent with empty params
        assertNotNull(fbEvent("no_params"));
        controller.pause().stop(); // its DeltaDNA agent has nowhere to send gameEnded
        // This gameEnded message comes from the setup's own module, which still has a Unity
        // messenger.
        assertTrue(unity("OnDDNALogEventCalled({\"eventName\":\"gameEnded\"})"));
    }

    @Test
    public void a4_userPropertiesAreSetRestoredAndForgotten() throws Exception {
        idle();
        analytics.setUserProperties(new String[]{"soft_currency"}, new String[]{"10"});
        assertEquals("10", fb().userProperties.get("soft_currency"));
        assertEquals("10", new JSONObject(analytics.getUserPropertiesJSON()).getString("soft_currency"));

        TTPLocalStorage storage = (TTPLocalStorage) sm.getService(TTPLocalStorage.class);
        // The client id before the restore; the restore replaces it and reports the old value.
        String old = TTPUtils.getTTClientId(storage);
        SharedPreferences prefs = activity.getSharedPreferences("TTPLocalStorage", 0);
        float firstAdEcpm = prefs.getFloat("ttpFirstAdECPM", -1f); // kept from the rewarded ad that setup loaded
        // Each value is routed by its key. progress_id becomes the client id and ttpInterShows the
        // interstitial show count. ttpInAppPurchases becomes a Unity player pref, adECPM is
        // skipped as non-numeric, and hard_currency becomes a Firebase user property.
        analytics.restoreUserProperties("acc1",
                "{\"progress_id\":\"p9\",\"ttpInterShows\":3,\"ttpInAppPurchases\":\"2\",\"adECPM\":\"bad\",\"hard_currency\":4}");
        assertEquals("p9", TTPUtils.getTTClientId(storage));
        assertEquals(old, fbEvent("userRestoredFromGame").getString("discardedProgressId"));
        assertEquals("p9", fb().userProperties.get("progress_id"));
        assertEquals("4", fb().userProperties.get("hard_currency"));
        // Both numbers and numeric strings are accepted; 3 is stored as an int.
        assertEquals(3, prefs.getInt("ttpLocalAdShows_INTERSTITIALS", 0));
        assertEquals(firstAdEcpm, prefs.getFloat("ttpFirstAdECPM", -1f), 0f); // not a number: skipped
        // Unity's player prefs file is named after the package with this suffix.
        SharedPreferences unityPrefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0);
        assertEquals(2, unityPrefs.getInt("ttpInAppPurchases", 0));

        // Clears both Firebase's user properties and the module's own JSON copy of them.
        analytics.forgetUser();
        assertTrue(fb().userProperties.isEmpty());
        assertEquals("{}", analytics.getUserPropertiesJSON());
    }

    @Test
    public void a5_geoRequestedBeforeTheFetchReachesUnityOnceFetched() throws Exception {
        // One-element arrays let the anonymous GeoService and the callbacks share and change these
        // values.
        String[] geo = {null};
        TTPGeoServiceDelegate[] delegate = {null};
        TTPAnalytics a = newAnalytics(new GeoService() {
            public void registerAnalyticsModule(TTPGeoServiceDelegate d) { delegate[0] = d; }
            public String getGeo() { return geo[0]; }
            public void connectToGEOServer() {}
        });
        // The geo is asked for while none is known, so the answer has to wait for the fetch.
        a.getAndSendGeoCodeAsync();
        geo[0] = "IT";
        delegate[0].onGeoFetched("IT");
        // Polls for up to about five seconds, since the answer may arrive asynchronously.
        for (int i = 0; i < 500 && !unity("OnGeoReady(IT)"); i++) Thread.sleep(10);
        assertTrue(unity("OnGeoReady(IT)"));
        // No empty OnGeoReady was sent for the early request.
        assertFalse(unity("OnGeoReady()"));
    }

    @Test
    public void a6_adRevenueIsLoggedOnceItReachesTheThreshold() throws Exception {
        idle();
        // 0.004 + 0.004 = 0.008 stays below the threshold; adding 0.003 brings the total to 0.011,
        // which triggers logging.
        analytics.accumulateRevenue(0.004f);
        analytics.accumulateRevenue(0.004f);
        assertNull(fbEvent("user_ad_revenue"));
        analytics.accumulateRevenue(0.003f);
        // The float sum is compared with a 1e-6 tolerance.
        assertEquals(0.011, fbEvent("user_ad_revenue").getDouble("revenue"), 1e-6);
        // Revenue is sent to Firebase only.
        assertNull(ddna("user_ad_revenue"));
        analytics.accumulateRevenue(0.004f); // counted again from 0
        // After logging, the total restarts from 0, and 0.004 alone logs nothing.
        assertEquals(1, fbEvents("user_ad_revenue").size());
    }

    @Test
    public void a7_gameStartedAndUserSessionOnAppStartGameEndedOnStop() {
        idle();
        Bundle started = fbEvent("game_started");
        // On the first start of the app, first_open is the string "true" and eventCount is the
        // Long 1.
        assertEquals("true", started.getString("first_open"));
        assertEquals(1L, started.get("eventCount"));
        // userSession holds the session number as a string.
        assertEquals("1", fb().userProperties.get("userSession"));
        // Pausing and stopping the activity ends the game, which sends gameEnded.
        controller.pause().stop();
        assertTrue(unity("OnDDNALogEventCalled({\"eventName\":\"gameEnded\"})"));
    }
}
