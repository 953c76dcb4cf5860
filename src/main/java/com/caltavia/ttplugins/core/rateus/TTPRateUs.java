package com.caltavia.ttplugins.core.rateus;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;

/** In-app review prompt; showing it is not written yet. */
public class TTPRateUs {
    private final TTPAppInfo mAppInfo;

    public TTPRateUs(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public void CheckAndShowRateUs() {
        Log.d("TTPRateUs", "CheckAndShowRateUs");
    }
}
