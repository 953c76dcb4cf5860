package com.quabelix.firebasecloudmessaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Public facade over CloudMessagingManager, with a global switch for the filtered debug logs.
 */
public class CloudMessagingBinding {

    private static CloudMessagingBinding _instance = null;

    public static CloudMessagingBinding getInstance() {
        if (_instance == null) {
            _instance = new CloudMessagingBinding();
        }
        return _instance;
    }

    private static boolean _isDebugLogEnabled = false;

    ///// public methods /////
    public void registerOnActivity(Activity activity) {
        CloudMessagingManager.getInstance().registerOnActivity(activity);
    }

    public void registerListener(ICloudMessagingListener listener) {
        CloudMessagingManager.getInstance().registerListener(listener);
    }

    public void fetchReceivedMessage(Intent intent, CloudMessagingReceiveType type) {
        CloudMessagingManager.getInstance().fetchMessage(intent, type);
    }

    public void enableDebugLog(boolean enable) {
        _isDebugLogEnabled = enable;
    }

    ///// debug log methods /////
    public static void log(String tag, boolean filter, String content) {
        // Filtered logs are dropped unless debug logging is on; unfiltered logs are always
        // written.
        if (filter && !_isDebugLogEnabled) {
            return;
        }
        CloudMessagingUtil.log(tag, filter, content);
    }

    public static void logIntent(String tag, boolean filter, String heading, Intent intent) {
        if (filter && !_isDebugLogEnabled) {
            return;
        }
        CloudMessagingUtil.logIntent(tag, filter, heading, intent);
    }

    public static void logBundle(String tag, boolean filter, String heading, Bundle bundle) {
        if (filter && !_isDebugLogEnabled) {
            return;
        }
        CloudMessagingUtil.logBundle(tag, filter, heading, bundle);
    }
}
