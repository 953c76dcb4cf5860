package com.quabelix.deeplinkplugin;

import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the latest deep link result until a Unity listener is registered, so a link that resolves
 * before the game is ready is still delivered.
 */
public class TCDeepLinkDelegate {

    public static String LOG_TAG = "[TC DeepLink]";

    private static TCDeepLinkDelegate _instance = null;

    public static TCDeepLinkDelegate getInstance() {
        if (_instance == null) {
            _instance = new TCDeepLinkDelegate();
        }
        return _instance;
    }

    private String _listener;
    private DeepLinkResult _deepLinkResult;

    /**
     * Subscribes to AppsFlyer deep link callbacks; every result, including not-found and error, is
     * stored by didResolveDeepLink.
     */
    public void registerDelegate() {
        Log.d(LOG_TAG, "registerDelegate");

        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                Log.d(LOG_TAG, "onDeepLinking: " + deepLinkResult);
                didResolveDeepLink(deepLinkResult);
            }
        });
    }

    /**
     * A null listener clears the current one and stops delivery. A stored result is sent at once.
     * With no stored result, AppsFlyer is asked to resolve the current activity intent.
     */
    public void registerListener(String listener) {
        Log.d(LOG_TAG, "registerListener: " + listener);
        _listener = listener;

        if (_listener == null) {
            return;
        }

        if (_deepLinkResult != null) {
            onDeepLinkResolved();
            return;
        }

        // A null current activity throws here; the exception is only logged.
        try {
            Intent intent = UnityPlayer.currentActivity.getIntent();
            if (intent == null) {
                return;
            }
            Log.d(LOG_TAG, "registerListener: perform deep link manually");
            AppsFlyerLib.getInstance().performOnDeepLinking(intent, UnityPlayer.currentActivity);
        } catch (Exception e) {
            Log.d(LOG_TAG, "registerListener: perform manually, exception: " + e);
        }
    }

    /**
     * The result is stored before the status check, so registerListener later finds it even when
     * nothing was sent.
     */
    private void didResolveDeepLink(DeepLinkResult deepLinkResult) {

        _deepLinkResult = deepLinkResult;

        switch (_deepLinkResult.getStatus()) {
            case FOUND:
                Log.d(LOG_TAG, "didResolveDeepLink: found, link: " + _deepLinkResult.getDeepLink());
                break;
            case NOT_FOUND:
                Log.d(LOG_TAG, "didResolveDeepLink: not found");
                // Not-found and error results are stored but not forwarded to Unity now.
                return;
            case ERROR:
                Log.d(LOG_TAG, "didResolveDeepLink: failure, error: " + _deepLinkResult.getError());
                return;
        }

        onDeepLinkResolved();
    }

    /**
     * Builds JSON by hand from the stored result, not from the argument. The deep link is appended
     * without quotes, so its toString must already be JSON. The error is quoted but not escaped.
     */
    private String toResultString(DeepLinkResult result) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"status\":\"");
        builder.append(_deepLinkResult.getStatus());
        builder.append("\"");
        if (_deepLinkResult.getDeepLink() != null) {
            builder.append(",\"deepLink\":");
            builder.append(_deepLinkResult.getDeepLink().toString());
        }
        if (_deepLinkResult.getError() != null) {
            builder.append(",\"error\":\"");
            builder.append(_deepLinkResult.getError());
            builder.append("\"");
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Sends only when both a listener and a result exist, so either registration order gives
     * exactly one send.
     */
    private void onDeepLinkResolved() {

        if (_listener == null || _deepLinkResult == null) {
            return;
        }

        String resultString = toResultString(_deepLinkResult);
        UnityPlayer.UnitySendMessage(_listener, "OnDeepLinkResolved", resultString);
    }
}
