/*
 * Tests the service manager's setup and session handling with a controllable activity lifecycle.
 * background pauses and stops the activity, advances the main looper by a given time, then starts
 * and resumes it, so a test can stay within or cross the session timeout. Unity messages are
 * counted in the static UnityPlayer.messages list cleared in setUp. Local storage persists across
 * managers built in one test, so session numbers keep counting up.
 */
package com.caltavia.ttplugins.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.analytics.TTPAnalytics;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TTPServiceManagerTest {
    private static final String NEW_SESSION = "TTPluginsGameObject.OnNewTTPSession()";
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        UnityPlayer.currentActivity = activity;
    }

    private TTPServiceManager setup() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        return sm;
    }

    /**
     * Stopping, idling and then resuming mirrors a stay of length d in the background.
     */
    private void background(Duration d) {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(d);
        controller.start().resume();
    }

    private long count(String message) {
        return UnityPlayer.messages.stream().filter(message::equals).count();
    }

    @Test
    public void c1_setupRegistersCoreServicesLoadsModulesAndTellsSetupListeners() throws Exception {
        CountDownLatch told = new CountDownLatch(1);
        float[] reported = {0};
        // Wraps each registered setup listener so that an AppsFlyer entry is put into the service
        // map before the listener runs; the latch records that it ran.
        TTPServiceManager sm = new TTPServiceManager() {
            @Override
            public void addSetupListener(TTPSetupListener listener) { // analytics' listener, told with an AppsFlyer now in the map
                super.addSetupListener(map -> {
                    map.put(AppsFlyer.class, (AppsFlyer) revenue -> reported[0] = revenue);
                    listener.onSetupComplete(map);
                    told.countDown();
                });
            }
        };
        sm.setup(activity, false);
        // Setup listeners may be told off the test thread, so the test waits up to five seconds on
        // the latch.
        assertTrue(told.await(5, TimeUnit.SECONDS));
        assertTrue(sm.getAnalytics() instanceof TTPAnalytics);
        sm.getAnalytics().accumulateRevenue(0.5f); // analytics took the AppsFlyer its setup listener was given
        // The 0.5 reached the AppsFlyer that was added to the map.
        assertEquals(0.5f, reported[0], 0);
        assertNull(sm.getCrashTool()); // absent module classes are skipped
        assertNotNull(sm.getStand()); // the promotion page
        assertNotNull(sm.getService(TTPUnityCoreDelegate.class));
        assertNotNull(sm.getService(TTPStartup.class));
        assertEquals("google", sm.getGlobalConfiguration().getString("store"));
    }

    @Test
    public void c2_gettersAndPackageInfo() {
        TTPServiceManager sm = setup();
        assertSame(activity, sm.getActivity());
        assertNotNull(sm.getSessionMgr());
        assertNotNull(sm.getAppLifeCycleMgr());
        assertNotNull(sm.getTtpConfiguration());
        assertNotNull(sm.getUnityMessenger());
        assertTrue(sm.getConnectivityManager() instanceof TTPConnectivityManager);
        assertNotNull(sm.getRevenueTracker());
        assertNotNull(sm.getOnDemandResources());
        assertNotNull(sm.getClikInfoService());
        String info = sm.getPackageInfo();
        // getPackageInfo has one line per service giving its name and version.
        assertTrue(info.contains("Service -  TTPServiceManager, Version - 6.3.1.0.2\n"));
        assertTrue(info.contains("Service -  TTPAnalytics, Version - 6.3.0.0.4\n"));
    }

    @Test
    public void c3_newSessionGoesToUnityAndBackPressIsForwarded() {
        TTPServiceManager sm = setup();
        assertEquals(1, count(NEW_SESSION)); // the app's start

        // With no listener registered, back press is not handled.
        assertFalse(sm.onBackPressed());
        sm.getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        // A listener returning true makes the manager report the back press as handled.
        assertTrue(sm.onBackPressed());
    }

    @Test
    public void c8_emptyRemoteConfigUpdateAtSetupWithoutRemoteConfigModule() {
        TTPServiceManager sm = setup();
        assertNull(sm.getRemoteConfig());
        // Without a remote config module, an empty update is the first message sent to Unity.
        assertEquals("TTPluginsGameObject.OnRemoteConfigUpdate()", UnityPlayer.messages.get(0));
    }

    @Test
    public void sessionsAreCountedAndKeptAcrossStarts() {
        TTPSessionMgr sessions = setup().getSessionMgr();
        assertEquals(1, sessions.getSessionNumber());
        String id = sessions.getSessionId();
        assertNotNull(id);

        background(Duration.ofMinutes(5)); // a short break stays in the session
        assertEquals(1, sessions.getSessionNumber());
        assertEquals(id, sessions.getSessionId());
        assertEquals(1, count(NEW_SESSION));

        // A 31-minute break starts a new session, with a new number, a new id and a second
        // message.
        background(Duration.ofMinutes(31));
        assertEquals(2, sessions.getSessionNumber());
        assertNotEquals(id, sessions.getSessionId());
        assertEquals(2, count(NEW_SESSION));

        assertEquals(3, setup().getSessionMgr().getSessionNumber()); // a new start of the app
    }

    @Test
    public void absentConfigIsNullAndTestModeFallsBackToPlainConfig() {
        TTPServiceManager sm = new TTPServiceManager();
        // true selects test mode.
        sm.setup(activity, true);
        assertNull(sm.getConfiguration("noSuchConfig"));
        // Test mode still yields a global configuration, including the Unity object name.
        assertEquals("TTPluginsGameObject", sm.getGlobalConfiguration().optString("unityGameObject"));

        TTPServiceManager without = new TTPServiceManager() {
            @Override
            public JSONObject getConfiguration(String name) {
                return name.equals("additionalConfig") ? null : super.getConfiguration(name);
            }
        };
        without.setup(activity, false); // no additionalConfig: its defaults
        assertNotNull(without.getSessionMgr());
    }
}
