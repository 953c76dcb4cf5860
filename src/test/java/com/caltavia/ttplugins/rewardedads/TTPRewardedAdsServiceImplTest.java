/*
 * Robolectric tests drive the rewarded ads module and its providers through a TTPServiceManager
 * built in setUp. They read results from two places: messages sent to Unity, collected in
 * UnityPlayer.messages and filtered by unity(), and listener calls recorded in events by the proxy
 * that provider() installs. Static fill and revenue tables on MaxAd and DTBAdRequest decide, per
 * ad unit key, whether a load fills and what it earns, so each test edits them before loading.
 * Work queued on the main looper runs only when idle() or idleFor() advances it, which is how the
 * tests step through retries and timers. The floor-adjusted history comes from the ad provider's
 * collector and is polled by history(), because the algorithm runs on its own thread.
 */
package com.caltavia.ttplugins.rewardedads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.enums.TTPRvMode;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPRewardedAdsServiceImplTest {
    private Activity activity;
    private TTPServiceManager sm;
    /** The events a provider told its listener, as "method(args)". */
    private final List<String> events = new ArrayList<>();

    /**
     * The static tables and message list keep their contents between tests, so they are emptied
     * first; the reward is reset to 5 coins, which the reward assertions expect.
     */
    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        MaxAd.noFill.clear();
        MaxAd.revenues.clear();
        MaxRewardedAd.reward = new MaxReward(5, "coins");
        DTBAdRequest.noFill.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the manager is built, so code that reads UnityPlayer.currentActivity during
        // setup finds this test's activity.
        UnityPlayer.currentActivity = activity;
        sm = new TTPServiceManager();
        sm.setup(activity, false); // mediation starts, and the module caches, when the main looper runs
    }

    /**
     * Runs every task due now on the main looper without moving the clock; delayed retries need
     * idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity(String method) {
        List<String> found = new ArrayList<>();
        // The "(" after the method name stops one message name from matching a longer name that
        // merely starts with it.
        for (String m : UnityPlayer.messages) if (m.startsWith("TTPluginsGameObject." + method + "(")) found.add(m);
        return found;
    }

    /** Another rewarded ads provider of the SDK in the given mode, its events recorded. */
    private TTPRewardedAdsProvider provider(TTPRvMode mode) {
        // Idling first lets mediation start before a new provider is requested.
        idle();
        TTPRewardedAdsProvider p = ((TTPAdProvider) sm.getService(TTPAdProvider.class)).getNewRewardedAdsProvider();
        // Each listener call is recorded as its name plus Arrays.toString of its arguments, e.g.
        // "onAdClosed[applovin, shop]", or its name plus "()" when it has none; the handler
        // returns null for every method.
        p.setListener((TTPRewardedVideoEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TTPRewardedVideoEventsListener.class}, (o, m, a) -> {
                    events.add(m.getName() + (a == null ? "()" : Arrays.toString(a)));
                    return null;
                }));
        p.setConfiguration(mode);
        p.startCaching();
        // This second idle runs the first cache attempt, so the caller can check loaded() right
        // away.
        idle();
        return p;
    }

    /** A rewarded ads module over setup's services, with [keys] laid over the "rewardedAds" config. */
    private TTPRewardedAdsServiceImpl service(String keys) throws Exception {
        idle();
        // Keys in [keys] replace same-named keys of the setup config and add new ones; all other
        // keys keep their setup values.
        JSONObject config = sm.getConfiguration("rewardedAds"), json = new JSONObject(keys);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            config.put(key, json.get(key));
        }
        HashMap<Class<?>, Object> services = new HashMap<>();
        // Only these three services are handed to the new module.
        for (Class<?> c : new Class<?>[]{TTPUnityMessenger.class, TTPAdProvider.class, TTPConfiguration.class})
            services.put(c, sm.getService(c));
        // Cleared so the assertions count only messages that the new module sends.
        UnityPlayer.messages.clear();
        return new TTPRewardedAdsServiceImpl(new TTPServiceManager.ServiceMap(services), null);
    }

    /** The rewarded ad history, a row as "adUnitKey adUnitCpm filled", once it has [rows] rows (the algorithm runs on its own thread). */
    private List<String> history(int rows) throws Exception {
        JSONArray history = new JSONArray();
        // Polls every 10 ms, idling the main looper each round, for at most 500 rounds (about 5
        // s); if the rows never arrive, the shorter list is returned and the caller's assertEquals
        // fails on it.
        for (int i = 0; i < 500 && history.length() < rows; i++) {
            Thread.sleep(10);
            idle();
            history = ((TTPAdProvider) sm.getService(TTPAdProvider.class)).getCollector().getHistory(TTPAdType.REWARDED_ADS);
        }
        // A last idle and read picks up rows from work that the final poll left queued.
        idle();
        history = ((TTPAdProvider) sm.getService(TTPAdProvider.class)).getCollector().getHistory(TTPAdType.REWARDED_ADS);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.getJSONObject(i);
            // A row with no request has null fields, which gives the "null null null" sentinel
            // rows the tests compare.
            list.add(row.get("requestAdUnitKey") + " " + row.get("requestAdUnitCpm") + " " + row.get("responseFilled"));
        }
        return list;
    }

    @Test
    public void d1_singleKeyFromSetupShowsRewardsClosesAndCachesAgain() throws Exception {
        // A revenue of 0.004 is later checked as an adECPM of "4", the revenue times 1000.
        MaxAd.revenues.put("rv_main", 0.004);
        TTPRewardedAdsServiceImpl rv = (TTPRewardedAdsServiceImpl) sm.getRewardedAds();
        assertFalse(rv.isReady());
        idle(); // mediation starts, then the "rewardedAds" config's key is cached
        assertTrue(rv.isReady());
        assertEquals(1, unity("OnRewardedAdsReady").size());
        assertTrue(unity("OnRewardedAdsReady").get(0).contains("\"loaded\":true"));

        assertTrue(rv.show("level_end"));
        idle();
        assertEquals(1, unity("OnRewardedAdsShown").size());
        assertTrue(unity("OnRewardedAdsShown").get(0).contains("\"location\":\"level_end\""));
        assertEquals(1, unity("OnRewardedAdsReward").size());
        assertTrue(unity("OnRewardedAdsReward").get(0).contains("\"amount\":5,\"label\":\"coins\""));
        assertEquals(1, unity("OnRewardedAdsClosed").size());
        assertTrue(unity("OnRewardedAdsClosed").get(0).contains("\"location\":\"level_end\""));
        assertTrue(rv.isReady()); // cached again after the close
        // The second OnRewardedAdsReady comes from the recache after the close.
        assertEquals(2, unity("OnRewardedAdsReady").size());
        assertEquals("4", new JSONObject(sm.getAnalytics().getUserPropertiesJSON()).getString("adECPM"));
    }

    @Test
    public void waterfallSkipsAnUnfilledKeyAndStartsOverAfterExhaustionAndAfterAClose() {
        MaxAd.noFill.addAll(Arrays.asList("wf_a", "wf_b"));
        MaxAd.revenues.put("wf_b", 0.002);
        // Both keys start with no fill, so the first pass reaches the end of the list without a
        // load.
        TTPRewardedAdsProvider p = provider(new TTPRvMode.Waterfall(Arrays.asList("wf_a", "wf_b"), "wf_a"));
        assertFalse(p.loaded());
        assertEquals(1, events.stream().filter(e -> e.startsWith("onAdFailedToLoad")).count()); // once per pass

        MaxAd.noFill.remove("wf_b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the first retry waits 2 s
        assertTrue(p.loaded());
        assertTrue(events.contains("onAdRevenueReceived[0.002]")); // wf_b's ad

        events.clear();
        // wf_a now fills, so the recache after the close starts again at the first key; wf_a has
        // no entry in MaxAd.revenues, and 0.001 is the revenue the test expects for it.
        MaxAd.noFill.remove("wf_a");
        p.show("shop");
        idle();
        assertTrue(events.contains("onAdClosed[applovin, shop]"));
        assertTrue(p.loaded());
        assertEquals("onAdRevenueReceived[0.001]", events.get(events.size() - 1)); // from the first key again
    }

    @Test
    public void aModeChangeWaitsUntilTheLoadedAdIsSpent() {
        MaxAd.noFill.add("mc_b");
        TTPRewardedAdsProvider p = provider(new TTPRvMode.SingleCaching("mc_a"));
        // The mode changes while mc_a's ad is loaded; mc_b is cached only after that ad is shown.
        p.setConfiguration(new TTPRvMode.SingleCaching("mc_b"));
        idle();
        assertTrue(p.loaded()); // mc_a's ad is kept

        p.show("menu");
        idle();
        assertTrue(events.contains("onAdClosed[applovin, menu]"));
        assertFalse(p.loaded()); // then mc_b is cached, and it has no fill
        assertTrue(events.get(events.size() - 1).startsWith("onAdFailedToLoad"));
    }

    @Test
    public void showWhenNotReadyFailsAndAnEmptyWaterfallCanBeShownAndReplaced() {
        MaxAd.noFill.add("rv_main");
        idle();
        TTPRewardedAdsServiceImpl rv = (TTPRewardedAdsServiceImpl) sm.getRewardedAds();
        assertFalse(rv.show("level_end"));
        assertEquals(1, unity("OnRewardedAdsShowFailed").size());
        assertTrue(unity("OnRewardedAdsShowFailed").get(0).contains("\"location\":\"level_end\""));
        assertTrue(unity("OnRewardedAdsShown").isEmpty());

        // An empty waterfall has no key to load, so show runs on a provider that never loaded, and
        // switching to Disabled must still send disableAd() to the listener.
        TTPRewardedAdsProvider p = provider(new TTPRvMode.Waterfall(Collections.emptyList(), ""));
        p.show("shop"); // an ad that never loaded
        p.setConfiguration(new TTPRvMode.Disabled(""));
        assertFalse(p.loaded());
        assertTrue(events.contains("disableAd()"));
    }

    @Test
    public void floorAdjustedWalksTheAlgorithmsUnitsUntilOneFillsAndAnExhaustedChainLeavesASentinelAndStartsAgain() throws Exception {
        MaxAd.noFill.addAll(Arrays.asList("fa_hi", "fa_mid", "fa_lo"));
        // Units are tried from the highest CPM down, 5, then 3, then 1, each without fill; the
        // fourth row is the sentinel left when the chain runs out.
        TTPRewardedAdsServiceImpl rv = service("{\"algorithmPath\":\"floorAdjusted.js\",\"adUnitIds\":{\"fa_hi\":5,\"fa_mid\":3,\"fa_lo\":1}}");
        assertEquals(Arrays.asList("fa_hi 5.0 false", "fa_mid 3.0 false", "fa_lo 1.0 false", "null null null"), history(4));
        assertFalse(rv.isReady());
        assertEquals(Collections.singletonList("TTPluginsGameObject.OnRewardedAdsReady({\"loaded\":false,"
                + "\"adNetwork\":\"max-unknown\",\"error\":\"floor adjusted exhausted\"})"), unity("OnRewardedAdsReady"));

        // With fa_mid filling, the restart fails again at fa_hi (5.0) and fills at fa_mid (3.0),
        // adding rows five and six.
        MaxAd.noFill.remove("fa_mid");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the chain starts again after 2 s
        assertEquals(Arrays.asList("fa_hi 5.0 false", "fa_mid 3.0 false", "fa_lo 1.0 false", "null null null",
                "fa_hi 5.0 false", "fa_mid 3.0 true"), history(6));
        assertTrue(rv.isReady());
    }

    @Test
    public void dynamicLoadsFloorUnitsAtTheAlgorithmsFloorsBesideTheNoFloorUnitAndShowsTheBest() throws Exception {
        MaxAd.revenues.put("dy_a", 0.004);
        MaxAd.revenues.put("dy_b", 0.002);
        // Two floor units and one no-floor unit are loaded side by side, with no floors given in
        // the config.
        TTPRewardedAdsServiceImpl rv = service("{\"algorithmPath\":\"floorAdjusted.js\","
                + "\"floorAdUnits\":[\"dy_a\",\"dy_b\"],\"noFloorAdUnit\":\"dy_nf\"}");
        // no floor from the algorithm before a unit's first response: a sentinel row, and a zero-floor load after 2 s
        assertEquals(Arrays.asList("dy_a null null", "dy_b null null"), history(2));
        assertTrue(rv.isReady()); // the no-floor unit's ad
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("dy_a null null", "dy_b null null", "dy_a 0.0 true", "dy_b 0.0 true"), history(4));

        MaxAd.revenues.put("dy_a", 0.003); // below the floor of dy_a's last fill (4)
        // dy_a earned 0.004 against dy_b's 0.002, so dy_a is the best ad and the one shown.
        assertTrue(rv.show("shop"));
        idle();
        assertTrue(unity("OnRewardedAdsShown").get(0).contains("\"location\":\"shop\""));
        assertTrue(unity("OnRewardedAdsReward").get(0).contains("\"amount\":5,\"label\":\"coins\""));
        // dy_a, the best, was shown and loads again at its floor, which now fails: no floor, so a sentinel
        assertEquals(Arrays.asList("dy_a null null", "dy_b null null", "dy_a 0.0 true", "dy_b 0.0 true",
                "dy_a 4.0 false", "dy_a null null"), history(6));
        // dy_b's and dy_nf's ads were not shown, so the module stays ready even though dy_a's
        // reload failed.
        assertTrue(rv.isReady());
    }
}
