/*
 * Robolectric tests check sign-in, achievement progress, leaderboard scores and their screens
 * through the Social interface and the Google sign-in service of a TTPServiceManager. Each test
 * starts signed out, and setup's sign-in attempt sends one failed OnSignIn first. Sign-in and
 * screen requests start activities for result; opened() takes the next one and, if it is the
 * sign-in screen, answers it through the manager's lifecycle handler. The order of social calls
 * and opened() calls therefore decides what each test sees. Steps and scores are read back from
 * static maps on AchievementsClient and LeaderboardsClient, keyed by player name.
 */
package com.caltavia.ttplugins.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.gpg.TTPGoogleSignInService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TTPSocialTest {
    private static final String IN = "TTPluginsGameObject.OnSignIn(true)", FAIL = "TTPluginsGameObject.OnSignIn(false)";
    private Activity activity;
    private TTPServiceManager sm;
    private Social social;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Signing the Google client out first makes every test begin with no signed-in player.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        AchievementsClient.loadFailure = null;
        // collector needs 20 steps and first_win 0; the percent-to-steps checks depend on these
        // totals.
        AchievementsClient.TOTAL_STEPS.putAll(Map.of("CgkI_first_win", 0, "CgkI_collector", 20));
        UnityPlayer.messages.clear();
        start();
    }

    /**
     * Builds a fresh manager, as a new app start would; tests call it again to see what a restart
     * finds.
     */
    private void start() {
        sm = new TTPServiceManager();
        sm.setup(activity, false);
        social = sm.getSocial();
    }

    /** The started activity's intent; for the sign-in screen, the player's answer goes back as the host would pass it. */
    private Intent opened(String player) {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        // Only sign-in screens are answered, always with RESULT_OK: data carries the account name,
        // or is null when player is null, which the tests treat as turned down; the assert checks
        // that the lifecycle manager handled the request code.
        if (r != null && r.intent.getAction().endsWith("SIGN_IN"))
            assertTrue(sm.getAppLifeCycleMgr().onActivityResult(r.requestCode, Activity.RESULT_OK,
                    player == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, player)));
        return r == null ? null : r.intent;
    }

    private void signIn(String player) {
        social.signIn(true);
        opened(player);
    }

    private List<String> signInMessages() {
        // ".OnSign" matches both OnSignIn and OnSignOut, kept in the order they were sent.
        return UnityPlayer.messages.stream().filter(m -> m.contains(".OnSign")).collect(Collectors.toList());
    }

    private int steps(String player, String id) {
        // An achievement with no recorded steps counts as 0, but STEPS must already hold an entry
        // for the player.
        return AchievementsClient.STEPS.get(player).getOrDefault(id, 0);
    }

    @Test
    public void m2_signInAndOutReachUnity() {
        TTPGoogleSignInService gpg = (TTPGoogleSignInService) sm.getService(GooglePlayGames.class);
        signIn("ann");
        assertTrue(social.isSignedIn() && gpg.isSignedIn());
        social.signIn(true); // already signed in: answered at once
        gpg.signOut();
        assertFalse(social.isSignedIn());
        gpg.signIn(true);
        opened(null); // turned down
        assertTrue(gpg.signInWasCanceled());
        social.signIn(true);
        opened("ann");
        start(); // a later start finds the player silently
        assertTrue(social.isSignedIn());
        // FAIL from setUp, IN for ann, IN for the repeat call, the sign-out, FAIL for the refusal,
        // IN for ann again, IN from the silent restart.
        assertEquals(List.of(FAIL, IN, IN, "TTPluginsGameObject.OnSignOut()", FAIL, IN, IN), signInMessages());
    }

    @Test
    public void m3_progressScoresAndScreens() throws Exception {
        signIn("bea");
        social.reportProgress("first_win", 99);
        // first_win has 0 total steps, so its single step is sent only at 100 percent.
        assertEquals(0, steps("bea", "CgkI_first_win"));
        social.reportProgress("first_win", 100);
        assertEquals(1, steps("bea", "CgkI_first_win"));
        social.reportProgress("CgkI_collector", 50); // by Google id too
        // 50 percent of collector's 20 steps is 10.
        assertEquals(10, steps("bea", "CgkI_collector"));
        social.setPlayerScore(300, "high_score");
        social.setPlayerScore(200, "CgkI_high_score");
        // The second call names the same board by its Google id with a lower score, and the stored
        // 300 stays.
        assertEquals(300L, (long) LeaderboardsClient.SCORES.get("bea").get("CgkI_high_score"));
        social.showAchievements();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", opened(null).getAction());
        social.showLeaderboard("weekly");
        assertEquals("CgkI_weekly", opened(null).getStringExtra("leaderboardId"));
        assertEquals("CgkI_collector", new JSONObject(social.getAchievementInfo("collector")).getString("googleId"));
        assertEquals(3, new JSONArray(social.getAllAchievements()).length());
    }

    @Test
    public void incrementalStepsFollowPercentAndLoadBack() {
        signIn("cid");
        social.reportProgress("collector", 47); // round(9.4)
        assertEquals(9, steps("cid", "CgkI_collector"));
        social.reportProgress("collector", 30); // lower: nothing sent
        social.reportProgress("collector", 47);
        assertEquals(9, steps("cid", "CgkI_collector"));
        // The earlier 9 steps come back at sign-in, and 50 percent gives 10, which is above them
        // and so is sent.
        start(); // steps loaded back at sign-in
        social.reportProgress("collector", 50);
        assertEquals(10, steps("cid", "CgkI_collector"));
    }

    @Test
    public void unknownIdsChangeNothing() {
        signIn("dee");
        social.reportProgress("nope", 100);
        social.setPlayerScore(5, "nope");
        assertTrue(AchievementsClient.STEPS.get("dee").isEmpty() && LeaderboardsClient.SCORES.get("dee").isEmpty());
        // An unknown id yields an empty string, not JSON.
        assertEquals("", social.getAchievementInfo("nope"));
        social.showLeaderboard("nope");
        // An unknown board opens the screen of all leaderboards instead.
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", opened(null).getAction());
    }

    @Test
    public void achievementsThatFailToLoadEndTheSignInAsFailed() {
        AchievementsClient.loadFailure = new ApiException(7); // network error
        social.showAchievements();
        opened("fay");
        assertNull(opened(null)); // the screen request is dropped
        // The sign-in screen is answered with fay, but the failed achievement load turns it into a
        // second FAIL after setUp's.
        assertEquals(List.of(FAIL, FAIL), signInMessages());
    }

    @Test
    public void screenRequestWaitsForSignInAndIsDroppedOnCancel() {
        social.showLeaderboard("weekly");
        opened("eve");
        // The leaderboard request made before sign-in opens once the sign-in succeeds.
        assertEquals("CgkI_weekly", opened(null).getStringExtra("leaderboardId"));
        social.signOut();
        social.showAchievements();
        opened(null); // turned down
        assertNull(opened(null));
        signIn("eve");
        // A sign-in after the refusal does not bring back the dropped achievements request.
        assertNull(opened(null));
        assertEquals(List.of(FAIL, IN, "TTPluginsGameObject.OnSignOut()", FAIL, IN), signInMessages());
    }
}
