/*
 * Drives UnityDownloaderClient against a real UnityDownloaderService under Robolectric. setUp
 * builds an activity and a created service, and registers the service's binder so that a bind to
 * that component reaches it. The client's Check either finds the expansion file and stops, or
 * starts the service. checkAndStart hands the started intent to the service and idles the main
 * looper so the messages between service and client are handled. Each test then sends more
 * requests and reads the client's state; in these tests a started download reaches
 * STATE_FAILED_UNLICENSED.
 */
package com.unity3d.plugin.downloader;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnityDownloaderClientTest {
    private Activity activity;
    private ShadowApplication app;
    private ServiceController<UnityDownloaderService> service;
    /**
     * JUnit makes a new test instance per test, so every test starts with a fresh client.
     */
    private final UnityDownloaderClient client = new UnityDownloaderClient();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        service = Robolectric.buildService(UnityDownloaderService.class).create();
        // Maps the service's component to the binder from onBind, so the client's bindService
        // connects to this created service.
        app.setComponentNameAndServiceForBindService(
                new ComponentName(activity, UnityDownloaderService.class), service.get().onBind(new Intent()));
    }

    private void idle() {
        // Runs what is queued on the main looper, so the messages and callbacks between client and
        // service are handled before the asserts that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Check without the expansion file: the service is started, the client binds and follows its states. */
    private void checkAndStart() {
        client.Check(activity);
        Intent started = app.getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        // No flags and start id 1, as for a first start.
        service.withIntent(started).startCommand(0, 1);
        idle();
    }

    @Test
    public void expansionFilePresentNeedsNoDownload() throws Exception {
        String pkg = activity.getPackageName();
        int version = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        // The path of the main expansion file for this version, e.g. versionCode 1 of package
        // com.x gives Android/obb/com.x/main.1.com.x.obb under external storage.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());

        client.Check(activity);
        idle();
        // With the file present, no service is started and nothing is bound.
        assertNull(app.getNextStartedService());
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertEquals(STATE_IDLE, client.getDownloadState());
    }

    @Test
    public void missingFileEndsUnlicensedWithNothingDownloaded() {
        checkAndStart();
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(STATE_FAILED_UNLICENSED, client.getDownloadState());
        // Nothing was downloaded, so overall progress stays 0.
        assertEquals(0, client.GetProgressInfo().mOverallProgress);
        assertFalse(client.getIsFinish());
    }

    @Test
    public void pauseResumeAndAbortReachTheService() {
        checkAndStart();
        client.pauseDownload();
        idle();
        assertEquals(STATE_PAUSED_BY_REQUEST, client.getDownloadState());
        // Continuing asks the licence server again, which refuses again.
        client.resumeDownload(true);
        idle();
        assertEquals(STATE_FAILED_UNLICENSED, client.getDownloadState());
        client.abortDownload();
        idle();
        assertEquals(STATE_FAILED_CANCELED, client.getDownloadState());
        // Aborting makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void requestsBeforeTheServiceConnectsAskNothing() {
        client.Check(activity);
        client.pauseDownload();
        client.resumeDownload(true);
        client.abortDownload();
        // The service starts only after all three requests; they reach nothing, so the state is
        // the unlicensed failure, not paused or canceled.
        service.withIntent(app.getNextStartedService()).startCommand(0, 1);
        idle();
        assertEquals(STATE_FAILED_UNLICENSED, client.getDownloadState());
    }

    @Test
    public void stopDisconnectsAndResumeReconnects() {
        checkAndStart();
        client.onStop();
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());
        service.unbind();
        // The service pauses while no client is bound; the client keeps its old state until
        // onResume rebinds it and it hears paused-by-request.
        service.get().requestPauseDownload(); // while the client is away
        idle();
        assertEquals(STATE_FAILED_UNLICENSED, client.getDownloadState());
        client.onResume();
        idle();
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(STATE_PAUSED_BY_REQUEST, client.getDownloadState());
    }
}
