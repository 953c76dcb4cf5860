package com.caltavia.ttplugins.core.common;

import android.util.Log;

/** Breadcrumbs that trace the SDK's steps, written to the log. */
public class TTPBreadCrumbs {
    public static void writeBreadCrumb(String crumb) {
        Log.i("TTPBreadCrumbs", crumb);
    }
}
