/*
 * Updates per-type local ad shows and revenue, total revenue and ad user properties.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void updateLocalAdShows(TTPAdType adType, int shows);

    void updateLocalAdRevenue(TTPAdType adType, float revenue);

    void updateTotalAdRevenue(float revenue);

    void trackAdUserProperties(TTPAdType adType, float revenue);
}
