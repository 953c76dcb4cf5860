/*
 * Manages banner requests for one ad key: starting and stopping a request cycle, its interval, the
 * adaptive size and the current view.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Size;
import android.view.View;

/** Requests the banners of an ad key (made by TTPAdsManager.createBannerManager). */
public interface TTPBannerManager {
    void setAdKey(String adKey);

    void setRequestCycleInterval(Integer interval);

    void startRequesting();

    void stopRequesting();

    Size getAdaptiveBannerSize();

    /** The current banner's view, or null when none is made. */
    View getCurrentAdView();

    void notifyBannerActive(boolean isActive);
}
