/*
 * Shows a promotional stand at a placement, either in its own activity or over a given host
 * activity; listeners hear of its load, show, failure and close.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.app.Activity;

public interface Stand {
    void addListener(Listener listener);

    boolean isStandReady();

    boolean showStand(String placement);

    void showStandFromAnotherActivity(Activity hostActivity, String location);

    interface Listener {
        void onFailLoading(String location);

        void onLoaded();

        void onWillShow();

        void onDidFailShow(FailReason reason);

        void onDidClose();

        /**
         * The reasons onDidFailShow can report.
         */
        enum FailReason { POPUPS_MGR_DECLINED, NETWORK_UNAVAILABLE, ALREADY_SHOWN, NOT_READY, PROMOTION_PATH_UNKNOWN }
    }
}
