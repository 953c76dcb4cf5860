// Stand-in for the AppsFlyer SDK's DeepLinkListener: told the result of each deep link resolution.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
