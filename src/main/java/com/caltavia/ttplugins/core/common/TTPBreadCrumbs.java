/*
 * Static helpers that write every crumb and key to Logcat under one tag; nothing is kept in
 * memory.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

/** Breadcrumbs that trace the SDK's steps, and custom keys that tell the SDK's state, written to the log. */
public class TTPBreadCrumbs {
    public static final String INTER_CACHED = "interCached";
    public static final String RV_CACHED = "rvCached";

    public static void writeBreadCrumb(String crumb) {
        Log.i("TTPBreadCrumbs", crumb);
    }

    public static void setCustomKey(String key, String value) {
        Log.i("TTPBreadCrumbs", key + "=" + value);
    }

    /**
     * Booleans are logged as text, e.g. setCustomKey(RV_CACHED, true) logs rvCached=true.
     */
    public static void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }
}
