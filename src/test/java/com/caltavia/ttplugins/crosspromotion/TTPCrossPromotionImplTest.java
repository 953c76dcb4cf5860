/*
 * Checks the cross-promotion module against the Chartboost SDK's static controls (noFill, showing,
 * cached, consent), reading what it sends Unity from UnityPlayer.messages filtered by the
 * OnCrossPromotion prefix. One test goes through the full service manager; the others build the
 * module with module(), which wires real core services around one dynamic proxy that answers for
 * popup manager, billing, privacy and analytics and logs every call into calls. popupAllows and
 * noAds steer that proxy's answers, so tests set them before or between calls. Time moves only
 * when idle(ms) advances the main looper's clock, which lets delayed recaches and retries run.
 */
package com.caltavia.ttplugins.crosspromotion;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.*;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.*;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;
import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TTPCrossPromotionImplTest {
    /**
     * U is the prefix of every cross-promotion message; READY is the message for a cached, loaded
     * ad.
     */
    private static final String U = "TTPluginsGameObject.OnCrossPromotion", READY = U + "Ready({\"loaded\":true})";
    private final List<String> calls = new ArrayList<>();
    private boolean popupAllows = true, noAds;
    private Activity activity;
    private TTPAppLifeCycleMgr life;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        // Chartboost's state is static and shared by all tests, so each one starts with fills
        // allowed, nothing showing and nothing cached.
        Chartboost.noFill = false;
        Chartboost.showing = null;
        Chartboost.cached.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> unity() {
        return UnityPlayer.messages.stream().filter(m -> m.startsWith(U)).collect(toList());
    }

    /** The module on the core services, with one fake for popup manager, billing, privacy (under age) and analytics. */
    private TTPCrossPromotionImpl module() {
        Class<?>[] fakes = {PopupMgr.class, Billing.class, PrivacySettings.class, Analytics.class};
        Object fake = Proxy.newProxyInstance(getClass().getClassLoader(), fakes, (p, m, a) -> {
            // Logged as method name plus arguments, e.g. "onRequestShow[interstitial]", which the
            // regex in the popup test matches in order.
            calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            switch (m.getName()) {
                // shouldShow follows popupAllows, isNoAdsItemPurchased follows noAds, consent is
                // always UA and CCPA never applies; every other method answers null.
                case "shouldShow": return popupAllows;
                case "isNoAdsItemPurchased": return noAds;
                case "getConsent": return ConsentType.UA;
                case "isCcpaJurisdiction": return false;
                default: return null;
            }
        });
        HashMap<Class<?>, Object> map = new HashMap<>();
        // The same proxy is registered under all four interfaces, so all their calls land in one
        // ordered log.
        for (Class<?> c : fakes) map.put(c, fake);
        TTPAppInfo info = new TTPAppInfo(activity);
        TTPSessionMgr session = new TTPSessionMgr(new JSONObject(), new TTPLocalStorage(activity));
        map.put(TTPAppInfo.class, info);
        map.put(TTPConfiguration.class, new TTPConfiguration(info));
        map.put(TTPSessionMgr.class, session);
        map.put(TTPAppLifeCycleMgr.class, life = new TTPAppLifeCycleMgr(session));
        TTPUnityMessenger unity = (m, s) -> UnityPlayer.UnitySendMessage("TTPluginsGameObject", m, s);
        map.put(TTPUnityMessenger.class, unity);
        map.put(TTPUnityCoreDelegate.class, new TTPUnityCoreDelegate(unity));
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap(map);
        // The connectivity manager is built last because its constructor takes the ServiceMap.
        map.put(TTPConnectivityManager.class, new TTPConnectivityManager(activity, services));
        TTPCrossPromotionImpl cp = new TTPCrossPromotionImpl(services, null);
        // Runs the startup work the constructor queued, such as the first cache request, before
        // the test looks at readiness.
        idle(0);
        return cp;
    }

    @Test
    public void m1_setupCachesShowsAndCachesAgain() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        CrossPromotion cp = (CrossPromotion) sm.getService(CrossPromotion.class);
        idle(0);
        assertTrue(cp.isReady());
        assertEquals(List.of(READY), unity());

        assertTrue(cp.show("levelEnd"));
        idle(0);
        // The SDK is asked for the sessionStart location even though the placement passed was
        // levelEnd.
        assertEquals("sessionStart", Chartboost.showing);
        assertFalse(cp.isReady());
        assertTrue(sm.onBackPressed()); // the back press closes the ad and is consumed
        // One second lets the recache queued after the close run.
        idle(1000);
        // Taking the cached ad reports it spent, then the show and close, then the new cache's
        // READY.
        assertEquals(List.of(READY, U + "Ready({\"loaded\":false,\"error\":\"ad spent\"})", U + "Shown()", U + "Closed()",
                READY), unity());
        assertTrue(cp.isReady());
    }

    @Test
    public void popupManagerRefusalBlocksShowAndAShowIsReportedWithItsEvents() {
        TTPCrossPromotionImpl cp = module();
        // The under-age privacy answer already set non-behavioural consent before any ad was
        // started.
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.consent); // under age, before start
        popupAllows = false;
        assertFalse(cp.isReady());
        assertFalse(cp.show("menu"));
        // A refusal stops the show before the popup manager hears of a request.
        assertFalse(calls.toString().contains("onRequestShow"));

        popupAllows = true;
        assertTrue(cp.show("menu"));
        idle(0);
        // Closing the ad in the SDK makes the module send its close events, the last part of the
        // expected order.
        Chartboost.close();
        assertTrue(calls.toString().matches(".*onRequestShow\\[interstitial].*Ad Impression.*Pop Ups - Impression.*adShow.*"
                + "onShow\\[interstitial, menu, .*Pop Ups - Close.*onClose\\[interstitial].*"));
    }

    @Test
    public void noAdsPurchaseStopsCachingAndReadiness() {
        noAds = true;
        TTPCrossPromotionImpl cp = module();
        // With No Ads already bought when the module is built, nothing is cached.
        assertTrue(Chartboost.cached.isEmpty());
        // Telling the module No Ads is not bought starts caching, so it becomes ready.
        cp.noAdsPurchased(false);
        idle(0);
        assertTrue(cp.isReady());
        cp.noAdsPurchased(true);
        assertFalse(cp.isReady());
        assertFalse(cp.show("menu"));
        // READY from the cache, then the not-loaded message with the No Ads reason once it was
        // bought.
        assertEquals(List.of(READY, U + "Ready({\"loaded\":false,\"error\":\"No Ads purchased - disabling CrossPromotion service\"})"), unity());
    }

    @Test
    public void loadFailureIsReportedAndRetriedOnReturn() {
        Chartboost.noFill = true;
        TTPCrossPromotionImpl cp = module();
        assertFalse(cp.isReady());
        // Only the start of the no-fill error is checked, so its exact wording can vary.
        assertTrue(unity().get(0).startsWith(U + "Ready({\"loaded\":false,\"error\":\"Ad server"));
        Chartboost.noFill = false;
        life.onPaused(); // cancels the 30 s retry; coming back retries at once
        life.onResume();
        idle(0);
        assertTrue(cp.isReady());
    }

    @Test
    public void showWithoutTheSdkAdFailsAndCachesAgain() {
        TTPCrossPromotionImpl cp = module();
        // Emptying the SDK's cache leaves the module thinking it is ready while the SDK has no ad,
        // so the show fails, a Closed is sent, and a recache follows.
        Chartboost.cached.clear();
        assertFalse(cp.show("menu"));
        idle(0);
        assertTrue(cp.isReady());
        assertEquals(List.of(READY, U + "Closed()", READY), unity());
    }
}
