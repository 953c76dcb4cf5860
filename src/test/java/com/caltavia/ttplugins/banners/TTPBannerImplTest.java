/*
 * Checks the banner module through a full setup. MaxAdView children of the activity's content view
 * show which banners are laid out, and OnBannersLoaded messages count each load. setUp clears the
 * static MaxAd.noFill, MaxAd.revenues and Unity message collections, so ad results from one test
 * cannot reach another. Time is advanced with idleFor on the main looper, which runs the delayed
 * reloads the tests count.
 */
package com.caltavia.ttplugins.banners;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAdView;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTPBannerImplTest {
    private Activity activity;

    @Before
    public void setUp() {
        MaxAd.noFill.clear();
        MaxAd.revenues.clear();
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle(int seconds) {
        // With zero seconds, only tasks already due run; larger values also fire delayed tasks
        // such as reloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<String> loads() {
        return UnityPlayer.messages.stream().filter(m -> m.contains(".OnBannersLoaded")).collect(toList());
    }

    /** The ad unit ids of the banners laid over the activity, with their gravity checked. */
    private List<String> banners() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Children of the content view that are not banners are skipped.
            if (!(v instanceof MaxAdView)) continue;
            // Every banner must sit at the bottom; a wrong gravity fails the test from inside this
            // helper.
            assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity);
            ids.add(((MaxAdView) v).getAdUnitId());
        }
        return ids;
    }

    private BannersUnityBridge shownBanners() {
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        idle(0);
        BannersUnityBridge banners = sm.getBanners();
        // The idle calls around show let posted setup and show work run before any checks.
        banners.show();
        idle(0);
        return banners;
    }

    @Test
    public void d3_aBannerShowsLoadsHidesAndANewKeySwapsInTheNextBanner() {
        // The revenue given here is expected to appear in banner-next's load message.
        MaxAd.revenues.put("banner-next", 0.002);
        BannersUnityBridge banners = shownBanners();
        // banner-main is the unit in place after setup; one load has been reported.
        assertEquals(List.of("banner-main"), banners());
        assertEquals(1, loads().size());

        banners.setAdKey("banner-next");
        idle(0);
        // The new unit replaces the old view once it has loaded, leaving a single banner.
        assertEquals(List.of("banner-next"), banners());
        assertTrue(loads().get(1), loads().get(1).endsWith("OnBannersLoaded({\"adNetwork\":\"applovin\",\"revenue\":0.002})"));

        banners.hide();
        idle(0);
        assertEquals(List.of(), banners());
    }

    @Test
    public void aShownBannerIsRequestedAgainAndAHiddenOneIsNot() {
        BannersUnityBridge banners = shownBanners();
        // 31 seconds is enough for one reload of the shown banner, giving a second load.
        idle(31);
        assertEquals(2, loads().size());

        banners.hide();
        // After a hide, no reload follows, even two minutes later.
        idle(120);
        assertEquals(2, loads().size());
    }

    @Test
    public void aKeyChangeUndoneOrCutShortByAHideLeavesTheShownBannerReporting() {
        BannersUnityBridge banners = shownBanners();
        banners.setAdKey("banner-next");
        banners.setAdKey("banner-main"); // set back before the next banner answered
        idle(31);
        // The pending swap is dropped, and the main banner keeps reloading.
        assertEquals(List.of("banner-main"), banners());
        assertEquals(2, loads().size());

        banners.setAdKey("banner-next");
        banners.hide(); // before the next banner answered
        banners.show();
        idle(0);
        // A show after a hide uses the latest key and loads it at once.
        assertEquals(List.of("banner-next"), banners());
        assertEquals(3, loads().size());
    }
}
