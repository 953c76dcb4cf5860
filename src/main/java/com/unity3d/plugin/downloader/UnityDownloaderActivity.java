/*
 * Relaunches the app's own launcher activity in a fresh task and finishes itself at once.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Started by UnityDownloaderClient once the expansion files are downloaded: restarts the game so it loads them. */
public class UnityDownloaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK with NEW_TASK removes the task's existing activities first, so the game
            // starts from a clean stack. Without a launch intent, the activity only finishes.
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        finish();
    }
}
