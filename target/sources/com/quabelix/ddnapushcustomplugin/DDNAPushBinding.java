package com.quabelix.ddnapushcustomplugin;

import android.app.Activity;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

/**
 * Static bridge that Unity calls to ask whether the user allows notifications for this app.
 */
public class DDNAPushBinding {
    private static final String TAG = "NotificationBinding";

    public static DDNAPushBinding instance() {
        if (_instance == null) {
            _instance = new DDNAPushBinding();
        }

        return _instance;
    }
    // 判断是否获得了推送权限
    public static boolean isNotificationEnabled() {
        // Any failure, such as a null current activity, is logged and reported as disabled instead
        // of being thrown back to Unity.
        try {
            Activity activity = UnityPlayer.currentActivity;
            NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
            return manager.areNotificationsEnabled();
        } catch (Exception e) {
            Log.d(TAG, "isNotificationEnabled: exception: " + e);
            return false;
        }
    }

    private static DDNAPushBinding _instance = null;
}
