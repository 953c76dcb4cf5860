/*
 * Each callback first logs its event under the class's simple name and then forwards the same
 * call, with the same argument, to the activity if one was captured. With an activity that is not
 * a delegate, the events are only logged.
 */
package com.caltavia.ttplugins.crosspromotion.android;

import android.app.Activity;
import android.util.Log;

import com.caltavia.ttplugins.crosspromotion.TTPCrossPromotionDelegate;

/**
 * Receives the cross-promotion events when no Unity messenger is present: hands them to the activity when it
 * is itself a TTPCrossPromotionDelegate, and logs them.
 */
public class TTPNativeCrossPromotionDelegate implements TTPCrossPromotionDelegate {
    private static final String TAG = TTPNativeCrossPromotionDelegate.class.getSimpleName();
    /**
     * Holds the activity only through its delegate type, so forwarding needs no cast.
     */
    private final TTPCrossPromotionDelegate mActivity;

    public TTPNativeCrossPromotionDelegate(Activity activity) {
        // The check runs once, at construction. A non-delegate activity, or a null one, leaves
        // this field null, and every forward tests for that.
        mActivity = activity instanceof TTPCrossPromotionDelegate ? (TTPCrossPromotionDelegate) activity : null;
    }

    @Override
    public void onLoaded() {
        Log.d(TAG, "onLoaded");
        if (mActivity != null) mActivity.onLoaded();
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG, "onFailedLoading: " + error);
        if (mActivity != null) mActivity.onFailedLoading(error);
    }

    @Override
    public void onShown() {
        Log.d(TAG, "onShown");
        if (mActivity != null) mActivity.onShown();
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG, "onShowFailed: " + error);
        if (mActivity != null) mActivity.onShowFailed(error);
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked");
        if (mActivity != null) mActivity.onClicked();
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onClosed");
        if (mActivity != null) mActivity.onClosed();
    }
}
