/*
 * Unlike its provider, this takes the reward listener on each show call rather than through a
 * setter, and show takes no location.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

/** Caches and shows the rewarded ads of a mode (made by TTPAdsManager.createRewardedVideoManager). */
public interface TTPRewardedVideoManager {
    void setConfiguration(TTPRvMode mode);

    void startCaching();

    boolean isLoaded();

    /** The ad on screen, or null. */
    TTPAd getShownRewardedAd();

    void show(TTPEarnedRewardListener listener);
}
