/*
 * Reports ad revenue for attribution, either as an accumulated float total or one paid impression
 * at a time.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

public interface AppsFlyer {
    /**
     * Called with a float sum of revenue rather than one impression.
     */
    void reportAccumulatedAdRevenue(float revenue);

    /** One paid ad impression; an attribution module that reports only the accumulated revenue ignores it. */
    default void reportAdView(TTPMediationType mediationType, String adType, String adNetwork, TTPILRDData ilrdData) {}
}
