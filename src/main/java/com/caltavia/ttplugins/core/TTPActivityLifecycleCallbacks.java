/*
 * Forwards start, resume, pause, stop and destroy of one activity to TTPAppLifeCycleMgr, which
 * turns them into session state and listener calls. An Application delivers callbacks for every
 * activity of the process, so each callback first checks that the activity is the one given at
 * construction. Created and save-instance-state callbacks are not forwarded.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/** Passes the lifecycle of the game's activity (the one given) on to the lifecycle manager. */
public class TTPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;

    public TTPActivityLifecycleCallbacks(Activity activity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger messenger) {
        mActivity = activity;
        mAppLifeCycleMgr = appLifeCycleMgr;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Compared by reference: a recreated activity is a new object and is no longer matched.
        if (activity == mActivity) mAppLifeCycleMgr.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == mActivity) mAppLifeCycleMgr.onPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == mActivity) mAppLifeCycleMgr.onStop();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mActivity) mAppLifeCycleMgr.onDestroy();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == mActivity) mAppLifeCycleMgr.onStart();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
