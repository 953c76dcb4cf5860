/*
 * Wraps the game activity to answer package, version, cache path and Unity manifest meta-data
 * questions through the PackageManager. Every lookup is made fresh on each call; nothing is
 * cached.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Facts about the app and the game's activity. */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    /** The app's version name, or null when it has none. */
    public String getAppVer() {
        try {
            // versionName can itself be null when the manifest sets none, so null can come from
            // either path.
            return mActivity.getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }

    /** The Unity build id from the app's manifest meta-data, or null. */
    public String getTTPBuildId() {
        return metaData("unity.build-id");
    }

    /** The Unity version from the app's manifest meta-data, or null. */
    public String getTTPUnityVersion() {
        return metaData("unity.version");
    }

    private String metaData(String key) {
        try {
            ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(getAppId(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // Bundle.getString returns null when the entry is not a string, so numeric meta-data
            // also reads as null; no meta-data at all gives a null bundle.
            return data != null ? data.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
