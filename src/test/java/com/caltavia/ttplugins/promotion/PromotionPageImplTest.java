/*
 * Exercises the promotion page, the stand, against a local PromotionServer that serves a published
 * More Apps page with one promoted app and logs each request as path plus status. start builds a
 * fresh service manager and blocks on an empty task submitted to the page's executor, so the
 * refresh queued at setup has run; a second start is a new launch over the same storage. record
 * swaps the page's public analytics and popupMgr fields for one proxy that logs popup manager
 * calls by name and analytics events as "name:UIAction", answering boolean methods with allow.
 * unity(ready) splits the stand's Unity messages into the OnStandReady ones and the rest.
 */
package com.caltavia.ttplugins.promotion;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltavia.promotionserver.PromotionServer;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PromotionPageImplTest {
    /**
     * The promoted app's id, which appears in the impression, click and store links.
     */
    private static final String APP = "com.quabelix.puzzle";
    private final List<String> calls = new CopyOnWriteArrayList<>(); // popup manager and uiInteraction events
    private boolean allow = true;
    private PromotionServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        server = new PromotionServer(PromotionServer.PORT);
        // One page and one promoted app are published before any test starts the stand.
        server.publish("<html>More Apps</html>", Map.of(APP, new byte[]{1}));
    }

    @After
    public void tearDown() {
        // Every test binds the same PromotionServer.PORT, so the server is stopped after each one.
        server.stop();
    }

    /** The app's start; returns once the page's refresh is done. */
    private PromotionPageImpl start() throws Exception {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        PromotionPageImpl page = (PromotionPageImpl) sm.getStand();
        // get waits at most 10 seconds and throws TimeoutException if the executor has not reached
        // this task by then.
        page.executor.submit(() -> {}).get(10, SECONDS);
        return page;
    }

    /** A recording popup manager (none is in this build) and analytics. */
    private void record(PromotionPageImpl page) throws Exception {
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Analytics.class, PopupMgr.class},
                (p, m, a) -> {
                    // logEvent's third argument is the event's JSON and its second the event name;
                    // an event with eventDuration is marked "+duration".
                    JSONObject e = m.getName().equals("logEvent") ? (JSONObject) a[2] : null;
                    calls.add(e == null ? m.getName() : a[1] + ":" + e.getString("UIAction") + (e.has("eventDuration") ? "+duration" : ""));
                    // shouldShow and any other boolean method answer allow; everything else
                    // answers null.
                    return m.getReturnType() == boolean.class ? allow : null;
                });
        for (String name : new String[]{"analytics", "popupMgr"}) {
            // getField only finds public fields, so the page must expose analytics and popupMgr
            // publicly for the swap.
            java.lang.reflect.Field f = PromotionPageImpl.class.getField(name);
            f.setAccessible(true);
            f.set(page, recorder);
        }
    }

    /** The stand's messages to Unity: the OnStandReady ones, or the others. */
    private List<String> unity(boolean ready) {
        // 27 is the length of "TTPluginsGameObject.OnStand", so what remains is e.g. "Ready(...)"
        // or "ShowFailed(...)".
        return UnityPlayer.messages.stream().filter(s -> s.startsWith("TTPluginsGameObject.OnStand")
                && s.startsWith("TTPluginsGameObject.OnStandReady") == ready).map(s -> s.substring(27)).collect(Collectors.toList());
    }

    @Test
    public void p1_setupDownloadsAndPreparesMoreApps() throws Exception {
        PromotionPageImpl page = start();
        // The first request is the remote config for this app's package, answered 200 since
        // nothing is cached yet.
        assertEquals("/stand/remote-config/v1/google/" + activity.getPackageName() + " 200", server.log.get(0));
        assertTrue(page.isStandReady());
        assertTrue(page.isLocationReady("moreApps")); // skin unpacked, the ad unit's icon there
        assertEquals(List.of("Ready({\"loaded\":true})"), unity(true));
        JSONObject content = new JSONObject(page.fileUtils.getStringFromFile(page.promoDir + "moreApps/content.json"));
        // The unpacked content marks the promoted app as not installed on this device.
        assertFalse(content.getJSONArray("adUnits").getJSONObject(0).getBoolean("installed"));
        // The stored ETag lets the next start ask whether the config changed.
        assertNotNull(page.localStorage.getString("ETag-moreApps"));
    }

    @Test
    public void p2_showStandOncePerRunWithImpressionsClicksAndClose() throws Exception {
        PromotionPageImpl page = start();
        record(page);
        assertTrue(page.showStand("anyPlacement"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The stand's web view is the last view added to the activity's content.
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("file://" + page.promoDir + "moreApps/index.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "ttp://impression?id=" + APP);
        // The impression is sent on the sender's own executor, so the test waits for it before
        // checking the server log.
        page.impressionSender.executor.submit(() -> {}).get(10, SECONDS);
        assertTrue(server.log.contains("/stand/impression/" + APP + " 200"));
        client.shouldOverrideUrlLoading(web, "ttp://click?id=" + APP);
        // A click opens the promoted app's store page through a market URI.
        assertEquals("market://details?id=" + APP, shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "ttp://close");
        assertNull(web.getParent()); // back to the game

        // Once shown in a run, the stand refuses another show and reports ALREADY_SHOWN.
        assertFalse(page.showStand("anyPlacement"));
        assertEquals(List.of("Shown()", "Closed()", "ShowFailed(ALREADY_SHOWN)"), unity(false));
        // Each show asks shouldShow and then announces the request; the close event carries its
        // duration.
        assertEquals(List.of("shouldShow", "onRequestShow", "onShow", "uiInteraction:Impression", "uiInteraction:Click",
                "uiInteraction:Close+duration", "onClose", "shouldShow", "onRequestShow", "onShowFailed"), calls);
    }

    @Test
    public void nextStartReusesCachedContentOnSameETag() throws Exception {
        start();
        // Cleared so the log shows only the second launch's requests.
        server.log.clear();
        PromotionPageImpl page = start();
        assertTrue(page.isStandReady());
        // 304 and nothing downloaded again
        assertEquals(List.of("/stand/remote-config/v1/google/" + activity.getPackageName() + " 304"), server.log);
    }

    @Test
    public void failedSkinDownloadAndShowRefusals() throws Exception {
        // Removing every zip makes the skin download fail, so the stand never becomes ready.
        server.files.keySet().removeIf(path -> path.endsWith(".zip"));
        PromotionPageImpl page = start();
        assertFalse(page.isStandReady());
        assertNull(page.localStorage.getString("ETag-moreApps")); // kept only with loaded content
        assertEquals(List.of("Ready({\"loaded\":false,\"location\":\"moreApps\"})"), unity(true));

        // Before record, so this NOT_READY failure reaches no recorded popup manager.
        assertFalse(page.showStand("x"));
        record(page);
        allow = false;
        assertFalse(page.showStand("x"));
        allow = true;
        // No active network makes the show fail as NETWORK_UNAVAILABLE once the popup manager has
        // allowed it.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(page.showStand("x"));
        assertEquals(List.of("ShowFailed(NOT_READY)", "ShowFailed(POPUPS_MGR_DECLINED)", "ShowFailed(NETWORK_UNAVAILABLE)"),
                unity(false));
        // the popup manager hears of the failures it did not decline itself
        assertEquals(List.of("shouldShow", "shouldShow", "onRequestShow", "onShowFailed"), calls);
    }
}
