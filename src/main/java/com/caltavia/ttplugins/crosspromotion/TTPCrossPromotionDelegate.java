/*
 * Load and show each report either success or a failure with an error string; click and close
 * carry no data.
 */
package com.caltavia.ttplugins.crosspromotion;

/** Receives the cross-promotion ad's events. */
public interface TTPCrossPromotionDelegate {
    void onLoaded();

    void onFailedLoading(String error);

    void onShown();

    void onShowFailed(String error);

    void onClicked();

    void onClosed();
}
