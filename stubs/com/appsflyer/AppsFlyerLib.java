// Stand-in for the AppsFlyer SDK's AppsFlyerLib (deep links only): resolves the data URI of an intent
// that opened the app into a DeepLinkResult and hands it to the subscribed DeepLinkListener.
package com.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import org.json.JSONObject;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private DeepLinkListener deepLinkListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /** FOUND with the link's query values when the intent carries a link, NOT_FOUND without one. */
    public void performOnDeepLinking(Intent intent, Context context) {
        if (deepLinkListener == null) {
            return;
        }
        DeepLinkResult result;
        Uri uri = intent.getData();
        if (uri == null) {
            result = new DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null, null);
        } else {
            try {
                JSONObject link = new JSONObject();
                link.put("link", uri.toString());
                for (String name : uri.getQueryParameterNames()) {
                    link.put(name, uri.getQueryParameter(name));
                }
                // Always false here; the AppsFlyer SDK marks links resolved after install as
                // deferred.
                link.put("is_deferred", false);
                result = new DeepLinkResult(DeepLinkResult.Status.FOUND, link, null);
            } catch (Exception e) {
                result = new DeepLinkResult(DeepLinkResult.Status.ERROR, null, DeepLinkResult.Error.UNEXPECTED);
            }
        }
        deepLinkListener.onDeepLinking(result);
    }
}
