/*
 * Runs the interstitials service on Robolectric against MaxAd's static controls: noFill lists ad
 * unit ids that never fill and revenues sets the revenue a unit's ad reports. unity() keeps only
 * messages to OnInterstitials methods, with that prefix cut. The plain tests use interstitials()
 * from a full setup, while the floor tests use interstitials(mode), which lays FLOOR_ADJUSTED or
 * DYNAMIC over the loaded "interstitials" configuration and builds a second service on setup's
 * messenger, ad provider and configuration. Those tests read the ad provider's collected request
 * history with history(rows), which polls with short sleeps because rows can appear after the
 * looper is already idle.
 */
package com.caltavia.ttplugins.interstitials;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TTPInterstitialImplTest {
    /**
     * Each ad unit maps to a number the history shows as its request CPM (5 becomes 5.0); the
     * tests expect the units to be tried from the highest down.
     */
    private static final String FLOOR_ADJUSTED = "{\"algorithmPath\":\"floorAdjusted.js\",\"adUnitIds\":{\"inter-high\":5,\"inter-mid\":3,\"inter-low\":1}}";
    /**
     * key names the unit loaded without a floor; floorAdUnits are the units that load at a floor.
     */
    private static final String DYNAMIC = "{\"algorithmPath\":\"floorAdjusted.js\",\"key\":\"inter-nofloor\",\"floorAdUnits\":[\"inter-a\",\"inter-b\"]}";
    private Activity activity;
    private TTPAdProvider adProvider;

    @Before
    public void setUp() {
        // These controls are static, so each test starts with every unit filling and no revenues
        // set.
        MaxAd.noFill.clear();
        MaxAd.revenues.clear();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity() {
        // 16 is the length of ".OnInterstitials", so
        // "TTPluginsGameObject.OnInterstitialsReady(...)" becomes "Ready(...)".
        return UnityPlayer.messages.stream().filter(m -> m.contains(".OnInterstitials"))
                .map(m -> m.substring(m.indexOf(".OnInterstitials") + 16)).collect(toList());
    }

    /** Setup, with the "interstitials" config's key, once mediation has started. */
    private Interstitials interstitials() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        // Lets mediation start and the first load finish, so the returned service can already be
        // ready.
        idle();
        return sm.getInterstitials();
    }

    @Test
    public void d2_anInterstitialCachesShowsClosesAndCachesAgain() {
        Interstitials interstitials = interstitials();
        assertTrue(interstitials.isReady());

        assertTrue(interstitials.show("levelEnd"));
        idle();
        String ready = "Ready({\"loaded\":true,\"adNetwork\":\"applovin\"})";
        // The ILRD message carries ad revenue data that varies, so only its place in the order is
        // checked.
        assertEquals(List.of(ready, "Shown({\"adNetwork\":\"applovin\"})", "ILRD", "Closed({\"adNetwork\":\"applovin\"})", ready),
                unity().stream().map(m -> m.startsWith("ILRD") ? "ILRD" : m).collect(toList()));
        assertTrue(interstitials.isReady());
    }

    @Test
    public void showWhenNotReadyFailsAndCachesAgain() {
        // With the default configuration's unit refusing to fill, the first load fails.
        MaxAd.noFill.add("inter-main");
        Interstitials interstitials = interstitials();
        assertFalse(interstitials.isReady());

        MaxAd.noFill.clear();
        // Showing while not ready fails at once but starts a new load, which now fills.
        assertFalse(interstitials.show("levelEnd"));
        idle();
        assertEquals(List.of("Ready({\"loaded\":false,\"error\":\"No Fill\"})", "ShowFailed({\"error\":\"not ready\"})",
                "Ready({\"loaded\":true,\"adNetwork\":\"applovin\"})"), unity());
        assertTrue(interstitials.isReady());
    }

    @Test
    public void aShowBeforeMediationStartsRequestsNothingAndTheAdIsCachedOnceItStarts() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        Interstitials interstitials = sm.getInterstitials();
        assertFalse(interstitials.show("level_start"));
        assertEquals(List.of("ShowFailed({\"error\":\"not ready\"})"), unity());
        // Before mediation starts the show sends only the failure and nothing is logged under the
        // TTPInterstitialAdImpl tag, meaning no load was requested.
        assertTrue(ShadowLog.getLogsForTag("TTPInterstitialAdImpl").isEmpty());

        idle();
        assertTrue(interstitials.isReady());
    }

    @Test
    public void aFailedLoadIsTriedAgainWithoutAShow() {
        MaxAd.noFill.add("inter-main");
        Interstitials interstitials = interstitials();
        assertFalse(interstitials.isReady());

        MaxAd.noFill.clear();
        // Advancing the clock by one second lets the retry of the failed load run with no show
        // called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(interstitials.isReady());
    }

    /** Setup, then an interstitials service over setup's services with [mode]'s keys laid over the "interstitials" config. */
    private Interstitials interstitials(String mode) throws JSONException {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        idle();
        // Each key of mode replaces or is added to the configuration object setup returns, before
        // the second service is built.
        JSONObject config = sm.getConfiguration("interstitials"), keys = new JSONObject(mode);
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String key = it.next();
            config.put(key, keys.get(key));
        }
        HashMap<Class<?>, Object> services = new HashMap<>();
        // The second service gets only these three services from setup.
        for (Class<?> c : new Class<?>[]{TTPUnityMessenger.class, TTPAdProvider.class, TTPConfiguration.class})
            services.put(c, sm.getService(c));
        adProvider = (TTPAdProvider) sm.getService(TTPAdProvider.class);
        // Cleared so unity() shows only the messages of the service built here.
        UnityPlayer.messages.clear();
        return new TTPInterstitialImpl(new TTPServiceManager.ServiceMap(services), null);
    }

    /** The interstitial ad history, a row as "adUnitKey adUnitCpm filled", once it has [rows] rows. */
    private List<String> history(int rows) throws Exception {
        BooleanSupplier written = () -> adProvider.getCollector().getHistory(TTPAdType.INTERSTITIALS).length() >= rows;
        // Up to 500 rounds of 10 ms, about five seconds; if rows never arrive the shorter list is
        // returned and the assertion reports it.
        for (int i = 0; i < 500 && !written.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        JSONArray history = adProvider.getCollector().getHistory(TTPAdType.INTERSTITIALS);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.getJSONObject(i);
            // A sentinel row holds JSON null in these fields, which prints as "null".
            list.add(row.get("requestAdUnitKey") + " " + row.get("requestAdUnitCpm") + " " + row.get("responseFilled"));
        }
        return list;
    }

    @Test
    public void d2_floorAdjustedWalksTheAlgorithmsUnitsUntilOneFills() throws Exception {
        MaxAd.noFill.add("inter-high");
        Interstitials interstitials = interstitials(FLOOR_ADJUSTED);
        // inter-high refuses to fill and inter-mid fills, so inter-low is never requested.
        assertEquals(List.of("inter-high 5.0 false", "inter-mid 3.0 true"), history(2));
        assertTrue(interstitials.isReady());
    }

    @Test
    public void floorAdjustedExhaustedWritesASentinelAndIsNotReady() throws Exception {
        MaxAd.noFill.addAll(List.of("inter-high", "inter-mid", "inter-low"));
        Interstitials interstitials = interstitials(FLOOR_ADJUSTED);
        // After all three units fail, a row of nulls marks the walk as exhausted and Unity hears
        // it is not loaded.
        assertEquals(List.of("inter-high 5.0 false", "inter-mid 3.0 false", "inter-low 1.0 false", "null null null"), history(4));
        assertFalse(interstitials.isReady());
        assertEquals(List.of("Ready({\"loaded\":false,\"error\":\"floor adjusted exhausted\"})"), unity());
    }

    @Test
    public void d2_dynamicShowsTheBestLoadedUnitWhichLoadsAgainAtTheAlgorithmsFloor() throws Exception {
        // Revenues 0.004, 0.002 and 0.003 make inter-a the best loaded unit.
        MaxAd.revenues.putAll(Map.of("inter-a", 0.004, "inter-b", 0.002, "inter-nofloor", 0.003));
        Interstitials interstitials = interstitials(DYNAMIC);
        // The first two rows are the no-floor rows; two seconds later the zero-floor loads add two
        // more.
        history(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        history(4);

        assertTrue(interstitials.show("levelEnd"));
        // The shown unit (the best) loads again at its last eCPM as the floor, which a lower bid does not reach.
        MaxAd.revenues.put("inter-a", 0.001);
        // The reload floor is inter-a's last revenue as eCPM: 0.004 per impression is 4.0 per
        // thousand, and a 0.001 bid (1.0) does not reach it, so the fifth row is unfilled.
        assertEquals("inter-a 4.0 false", history(5).get(4));
    }

    @Test
    public void dynamicUnitWithNoFloorWritesASentinelThenLoadsAtZeroAfterADelay() throws Exception {
        interstitials(DYNAMIC);
        // With no floor yet, each floor unit first writes a row with its key but null CPM and
        // fill.
        assertEquals(List.of("inter-a null null", "inter-b null null"), history(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the two-second delay both units load at a 0.0 floor and fill.
        assertEquals(List.of("inter-a null null", "inter-b null null", "inter-a 0.0 true", "inter-b 0.0 true"), history(4));
    }
}
