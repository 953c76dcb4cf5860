/*
 * Covers core services reached from a full service manager setup: mission ids, the event log file,
 * the in-app review dialog, connectivity reporting and the geo service. Each test builds a fresh
 * manager on a new activity. Several tests build a second manager to check what persists in local
 * storage between starts of the app. Unity messages land in the static UnityPlayer.messages list,
 * which setUp clears. Firebase events appear only after the main looper is idled.
 */
package com.caltavia.ttplugins.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.caltavia.geoserver.GeoServer;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.cpe.TTPCpeEventManager;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TTPCoreServicesTest {
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    private TTPServiceManager setup() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        return sm;
    }

    @Test
    public void c4_missionCompletedIdKeepsLevelAndNonNumericIsIgnored() {
        TTPServiceManager sm = setup();
        // A numeric id is stored as the level.
        sm.setMissionCompletedId("12");
        // This id is not numeric, so the level stays 12 and no event is logged.
        sm.setMissionCompletedId("level 13");
        // Read through a new storage instance, which shows that the value was persisted.
        assertEquals(12, new TTPLocalStorage(activity).getLong(TTPCpeEventManager.KEY_LEVEL, -1));
        shadowOf(Looper.getMainLooper()).idle(); // Firebase releases the events it held until its first fetch
        List<Map.Entry<String, Bundle>> levels = new ArrayList<>(FirebaseAnalytics.getInstance(activity).events);
        levels.removeIf(e -> !e.getKey().equals("cpe_level"));
        assertEquals(1, levels.size());
        // Only the numeric id produced a cpe_level event, with level held as the Long 12.
        assertEquals(12L, levels.get(0).getValue().get("level"));
    }

    @Test
    public void c5_eventsAreReadBackByTimeWindowAndBadDelayIsDropped() throws Exception {
        TTPServiceManager sm = setup();
        // Wall-clock bounds taken around the writes form the query window.
        long start = System.currentTimeMillis();
        sm.writeEventToEventsFileHandler("now", "{\"a\":1}", "{}");
        // A delay of 3600 seconds stamps this event an hour ahead, outside the start to end
        // window.
        sm.writeEventToEventsFileHandler("later", "", "{\"seconds\":3600}");
        // A delay that is not JSON drops the event entirely.
        sm.writeEventToEventsFileHandler("bad", "", "not json");
        long end = System.currentTimeMillis();
        JSONArray now = new JSONArray(sm.getEventsFromLogFile("" + start, "" + end));
        assertEquals(1, now.length());
        assertEquals("now", now.getJSONObject(0).getString("name"));
        assertEquals("{\"a\":1}", now.getJSONObject(0).getString("params"));
        // A second manager reads the same file. Widening the window by 3,600,000 ms, one hour,
        // catches the delayed event as the second entry.
        JSONArray all = new JSONArray(setup().getEventsFromLogFile("" + start, "" + (end + 3_600_000)));
        assertEquals(2, all.length());
        assertEquals("later", all.getJSONObject(1).getString("name"));
    }

    @Test
    public void c6_inAppReviewShownOnceAndOpensStorePage() {
        TTPServiceManager sm = setup();
        sm.ShowInAppReview();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the store page for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // reset clears the latest dialog, so any new dialog would be seen.
        ShadowAlertDialog.reset();
        // A second manager shows no dialog, so the shown-once rule holds across starts.
        setup().ShowInAppReview();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void c7_networkChangesAndInternetCheckReachListenersAndUnity() {
        TTPConnectivityManager connectivity = setup().getConnectivityManager();
        List<Boolean> heard = new ArrayList<>();
        connectivity.addListener(heard::add);
        ShadowConnectivityManager shadow = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Drives every registered network callback through lost, lost again, then available.
        for (ConnectivityManager.NetworkCallback cb : shadow.getNetworkCallbacks()) {
            cb.onLost(null);
            cb.onLost(null); // no change: told once
            cb.onAvailable(null);
        }
        // The duplicate loss was reported only once.
        assertEquals(List.of(false, true), heard);
        assertTrue(UnityPlayer.messages.contains("TTPluginsGameObject.OnConnectivityStatusChanged(false)"));
        assertTrue(UnityPlayer.messages.contains("TTPluginsGameObject.OnConnectivityStatusChanged(true)"));

        // With no active network, the check answers false and sends the result to Unity as its
        // latest message.
        shadow.setActiveNetworkInfo(null);
        assertFalse(connectivity.isConnectedToTheInternet());
        assertEquals("TTPluginsGameObject.OnInternetConnectionCheckFinished(false)",
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }

    @Test
    public void a5_geoFetchedKeptAcrossStartsAndKeptWhenServerFails() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>(); // analytics' app-start fetch may tell it from its own thread
        // A local geo server answering DE, stopped in finally so that the code after it finds the
        // server down.
        GeoServer server = GeoServer.start("DE");
        try {
            GeoService geo = (GeoService) setup().getService(GeoService.class); // analytics fetches too, at app start
            geo.registerAnalyticsModule(told::add);
            geo.connectToGEOServer();
            assertEquals("DE", geo.getGeo());
        } finally {
            server.stop();
        }
        // A new manager built while the server is down still keeps the stored DE.
        GeoService geo = (GeoService) setup().getService(GeoService.class);
        geo.registerAnalyticsModule(told::add);
        geo.connectToGEOServer(); // the server is down
        assertEquals("DE", geo.getGeo());
        // Compared as a set, since more than one fetch may report DE; no other code was ever
        // heard.
        assertEquals(Set.of("DE"), new HashSet<>(told));
    }

    @Test
    public void a5_geoAskedAfterAStartWithTheServerDownIsAnsweredWithTheKeptCode() throws Exception {
        // Seeds the stored code a new manager should fall back to.
        new TTPLocalStorage(activity).setString("ttpGeo", "NZ"); // kept from an earlier session
        TTPServiceManager sm = setup(); // the geo server is down, so the app-start fetch fails
        sm.getAnalytics().getAndSendGeoCodeAsync();
        // Polls for about five seconds, since the answer may arrive asynchronously.
        for (int i = 0; i < 500 && !UnityPlayer.messages.contains("TTPluginsGameObject.OnGeoReady(NZ)"); i++) Thread.sleep(10);
        assertTrue(UnityPlayer.messages.contains("TTPluginsGameObject.OnGeoReady(NZ)"));
    }
}
