package com.quabelix.deeplinkplugin;

/**
 * Static entry points for Unity; each call goes through the single delegate instance.
 */
public class TCDeepLinkBinding {

    public static String LOG_TAG = "[TC DeepLink]";

    public static void registerDelegate() {
        TCDeepLinkDelegate.getInstance().registerDelegate();
    }

    public static void registerListener(String listener) {
        TCDeepLinkDelegate.getInstance().registerListener(listener);
    }
}
