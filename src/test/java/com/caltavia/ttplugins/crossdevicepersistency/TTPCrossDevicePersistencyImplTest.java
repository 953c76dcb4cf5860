/*
 * Drives the cross-device persistency service through a full service manager on Robolectric, with
 * SnapshotsClient's static STORED and CONFLICTING maps holding each player's saved snapshot and
 * UnityPlayer.messages recording what Unity is told. Each test seeds a snapshot with write, calls
 * start to build a fresh manager over the same activity as a new launch, and signs a player in by
 * answering the sign-in activity's result. It then edits keys and drains the main looper with
 * idle, so queued loads and saves run before anything is asserted. Because all of this state is
 * static, setUp clears the messages and tearDown signs out and empties both maps.
 */
package com.caltavia.ttplugins.crossdevicepersistency;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.gpg.TTPGoogleSignInService;
import com.google.android.gms.games.SnapshotsClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TTPCrossDevicePersistencyImplTest {
    /**
     * ASKED is the conflict question naming only coins with reason 0, and COINS the update naming
     * only coins; both are compared with heard's output, which has the object name already cut
     * off.
     */
    private static final String ASKED = "OnStoreChangeReasonKey({\"keys\":[\"coins\"],\"reason\":0})",
            COINS = "OnCDPUpdate({\"keys\":[\"coins\"]})";
    private Activity activity;
    private TTPServiceManager sm;
    private CrossDevicePersistency cdp;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Static, so it is cleared before every test; otherwise heard would see earlier tests'
        // messages.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // gpg reads sm, which only start assigns; every test calls start, so sm is set by the time
        // tearDown runs.
        gpg().signOut();
        SnapshotsClient.STORED.clear();
        SnapshotsClient.CONFLICTING.clear();
    }

    /**
     * Each call stands for a new app launch: a new manager and a new cdp over the same activity
     * and the same static snapshot maps.
     */
    private void start() {
        sm = new TTPServiceManager();
        sm.setup(activity, false);
        cdp = sm.getCDP();
        idle();
    }

    private static void idle() {
        // Runs everything already queued on the main looper without moving the clock, so sign-in,
        // load and save callbacks finish here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TTPGoogleSignInService gpg() {
        return (TTPGoogleSignInService) sm.getService(GooglePlayGames.class);
    }

    private void signIn(String player) {
        // signIn(true) starts an activity for result; the test takes that request and feeds its
        // request code back with RESULT_OK and the account name, as the system would after a
        // choice.
        gpg().signIn(true);
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        sm.getAppLifeCycleMgr().onActivityResult(r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, player));
        idle();
    }

    private static void write(String player, String json) {
        // Every snapshot in these tests is named snapshotTemp; a null json is used to mean the
        // snapshot was removed on another device, which makes the next save fail.
        SnapshotsClient.write(player, "snapshotTemp", json);
    }

    private static String stored(String player) {
        // STORED is keyed "player/snapshotTemp" and holds bytes, so a player with no snapshot
        // would make new String throw on null.
        return new String(SnapshotsClient.STORED.get(player + "/snapshotTemp"));
    }

    /** The CDP messages Unity heard. */
    private static List<String> heard() {
        // Messages have the form "object.Method(args)"; cutting after the first dot leaves e.g.
        // "OnCDPUpdate({...})".
        return UnityPlayer.messages.stream().map(m -> m.substring(m.indexOf('.') + 1))
                .filter(m -> m.startsWith("OnCDP") || m.startsWith("OnStore")).collect(Collectors.toList());
    }

    @Test
    public void m4_keptSavedAndLoadedAfterSignIn() {
        write("ann", "{\"coins\":5,\"hat\":\"red\"}");
        start();
        signIn("ann");
        assertEquals(5, cdp.objectForKey("coins"));
        cdp.setObjectForKey(6, "coins");
        cdp.setObjectForKey(8, "coins"); // quick saves: one after another, never over each other
        cdp.setObjectForKey(7, "coins");
        idle();
        // Only the last of the three saves, 7, ends up stored, and hat survives from the loaded
        // snapshot.
        assertEquals("{\"coins\":7,\"hat\":\"red\"}", stored("ann"));
        assertTrue(SnapshotsClient.CONFLICTING.isEmpty());
        write("ann", "{\"coins\":9,\"hat\":\"red\"}"); // another device
        start(); // signed in silently: loads again
        assertEquals(9, cdp.objectForKey("coins"));
        // The first load reports both keys it brought in; the second load reports only coins,
        // since only coins changed (7 to 9).
        assertEquals(List.of("OnCDPUpdate({\"keys\":[\"coins\",\"hat\"]})", COINS), heard());
    }

    @Test
    public void offlineConflictKeepsUnsavedEditsUntilAnswered() {
        write("bo", "{\"coins\":5}");
        start();
        signIn("bo");
        write("bo", null); // deleted from another device: the next save fails
        cdp.setObjectForKey(1, "coins");
        idle();
        write("bo", "{\"coins\":6}");
        start(); // the unsaved edit is offered, not overwritten
        assertEquals(1, cdp.objectForKey("coins"));
        // LOCAL makes the device value 1 overwrite the remote 6.
        cdp.onStoreChangeResponse("LOCAL");
        idle();
        assertEquals("{\"coins\":1}", stored("bo"));
        gpg().signOut();
        start();
        cdp.setObjectForKey(2, "coins");
        start(); // kept on the device while signed out
        signIn("bo");
        assertEquals(2, cdp.objectForKey("coins"));
        // REMOTE drops the signed-out edit 2 and takes the stored 1.
        cdp.onStoreChangeResponse("REMOTE");
        assertEquals(1, cdp.objectForKey("coins"));
        start(); // answered: not asked again
        // One COINS from the first load, one ASKED on each of the two conflicting launches, and a
        // COINS when REMOTE changes coins from 2 to 1; the last start adds nothing.
        assertEquals(List.of(COINS, ASKED, ASKED, COINS), heard());
    }

    @Test
    public void editsAfterSignOutWaitForTheNextSignIn() {
        write("ed", "{\"coins\":5}");
        start();
        signIn("ed");
        gpg().signOut();
        idle();
        cdp.setObjectForKey(3, "coins");
        idle();
        assertEquals("{\"coins\":5}", stored("ed")); // nothing saved for a player who signed out
        signIn("ed");
        assertEquals(3, cdp.objectForKey("coins")); // offered, not overwritten
        // COINS from the first sign-in, then the question when the edit made while signed out
        // meets the stored 5.
        assertEquals(List.of(COINS, ASKED), heard());
    }

    /** Another device saves between this device's open and commit; the next save meets the conflict. */
    private void conflict(String player) {
        write(player, "{\"coins\":5}");
        start();
        signIn(player);
        cdp.setObjectForKey(7, "coins");
        write(player, "{\"coins\":9,\"gems\":1}");
        idle();
        // This save meets the snapshot the other device changed, so Unity is asked about coins and
        // gems, the keys that differ.
        cdp.setObjectForKey(1, "level");
        idle();
    }

    @Test
    public void onlineConflictAsksAndRemoteReplacesTheCache() {
        conflict("cy");
        cdp.onStoreChangeResponse("REMOTE");
        idle();
        assertEquals(9, cdp.objectForKey("coins"));
        cdp.setObjectForKey(2, "level");
        idle();
        // The cache now holds the remote coins 9 and gems 1, and the new level is added on top of
        // it.
        assertEquals("{\"coins\":9,\"gems\":1,\"level\":2}", stored("cy"));
        // The update names every key the REMOTE answer changed in the cache: coins (7 to 9), level
        // (dropped, later set again) and gems (new).
        assertEquals(List.of(COINS, "OnStoreChangeReasonKey({\"keys\":[\"coins\",\"gems\"],\"reason\":0})",
                "OnCDPUpdate({\"keys\":[\"coins\",\"level\",\"gems\"]})"), heard());
    }

    @Test
    public void unknownAnswerLeavesTheConflictOpen() {
        conflict("di");
        // An answer other than LOCAL or REMOTE changes nothing: the stored snapshot stays as the
        // other device wrote it.
        cdp.onStoreChangeResponse("BOTH");
        idle();
        assertEquals("{\"coins\":9,\"gems\":1}", stored("di"));
        cdp.onStoreChangeResponse("LOCAL");
        idle();
        // LOCAL writes the whole device cache, so the remote-only gems key is gone.
        assertEquals("{\"coins\":7,\"level\":1}", stored("di"));
        // Only the first load's COINS and the single question were sent; the BOTH answer sent
        // nothing.
        assertEquals(2, heard().size());
    }
}
