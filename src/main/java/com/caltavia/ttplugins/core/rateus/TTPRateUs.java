/*
 * CheckAndShowRateUs reads and writes the shown flag on the calling thread and posts only the
 * dialog to the UI thread. Storage is opened over the current activity on every call.
 */
package com.caltavia.ttplugins.core.rateus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;

/** In-app review prompt: shown once (kept in local storage); "Rate" opens the app's store page. */
public class TTPRateUs {
    private static final String KEY_SHOWN = "ttpRateUsShown";
    private final TTPAppInfo mAppInfo;

    public TTPRateUs(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public void CheckAndShowRateUs() {
        final Activity activity = mAppInfo.getActivity();
        TTPLocalStorage storage = new TTPLocalStorage(activity);
        Log.d("TTPRateUs", "CheckAndShowRateUs: already shown = " + storage.hasKey(KEY_SHOWN));
        if (storage.hasKey(KEY_SHOWN)) return;
        // The flag is written before the dialog is posted, so the prompt counts as shown even if
        // the player picks Not now or the dialog never appears; any later call returns early.
        storage.setString(KEY_SHOWN, "true");
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("Enjoying the game?")
                .setMessage("Please take a moment to rate us.")
                .setPositiveButton("Rate", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + mAppInfo.getAppId()))))
                .setNegativeButton("Not now", null)
                .show());
    }
}
