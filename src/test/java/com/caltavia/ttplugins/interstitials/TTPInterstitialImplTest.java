package com.caltavia.ttplugins.interstitials;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPInterstitialImplTest {
    private Activity activity;

    @Before
    public void setUp() {
        MaxAd.noFill.clear();
        MaxAd.revenues.clear();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity() {
        return UnityPlayer.messages.stream().filter(m -> m.contains(".OnInterstitials"))
                .map(m -> m.substring(m.indexOf(".OnInterstitials") + 16)).collect(toList());
    }

    /** Setup, with the "interstitials" config's key, once mediation has started. */
    private Interstitials interstitials() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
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
        assertEquals(List.of(ready, "Shown({\"adNetwork\":\"applovin\"})", "ILRD", "Closed({\"adNetwork\":\"applovin\"})", ready),
                unity().stream().map(m -> m.startsWith("ILRD") ? "ILRD" : m).collect(toList()));
        assertTrue(interstitials.isReady());
    }

    @Test
    public void showWhenNotReadyFailsAndCachesAgain() {
        MaxAd.noFill.add("inter-main");
        Interstitials interstitials = interstitials();
        assertFalse(interstitials.isReady());

        MaxAd.noFill.clear();
        assertFalse(interstitials.show("levelEnd"));
        idle();
        assertEquals(List.of("Ready({\"loaded\":false,\"error\":\"No Fill\"})", "ShowFailed({\"error\":\"not ready\"})",
                "Ready({\"loaded\":true,\"adNetwork\":\"applovin\"})"), unity());
        assertTrue(interstitials.isReady());
    }
}
