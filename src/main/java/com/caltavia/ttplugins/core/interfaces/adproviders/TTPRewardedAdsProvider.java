/*
 * Configured with a TTPRvMode, then cached and shown at a location. Ad events go to the
 * TTPRewardedVideoEventsListener, and earned rewards go to a separate TTPEarnedRewardListener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

/** The rewarded ads of one module (TTPAdProvider.getNewRewardedAdsProvider). */
public interface TTPRewardedAdsProvider {
    void setConfiguration(TTPRvMode mode);

    void startCaching();

    boolean loaded();

    void show(String location);

    void setListener(TTPRewardedVideoEventsListener listener);

    void setRewardListener(TTPEarnedRewardListener rewardListener);
}
