/*
 * Keeps running ad counters in local storage: a show count and a revenue per ad type, and one
 * revenue total across all types. trackAdUserProperties reads each counter, adds to it and writes
 * it back through the update methods, which overwrite the stored value rather than add to it.
 */
package com.caltavia.ttplugins.core.revenueTracker;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

/** Local ad shows and ad revenue, kept in local storage. */
public class TTPRevenueTracker implements RevenueTracker {
    private final TTPLocalStorage mStorage;

    public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap) {
        mStorage = serviceMap.getService(TTPLocalStorage.class);
    }

    @Override
    public void updateLocalAdShows(TTPAdType adType, int shows) {
        // The key ends with the ad type's string form, so each type has its own counter. Callers
        // pass the new total, not an increment.
        mStorage.setInt("ttpLocalAdShows_" + adType, shows);
    }

    @Override
    public void updateLocalAdRevenue(TTPAdType adType, float revenue) {
        mStorage.setFloat("ttpLocalAdRevenue_" + adType, revenue);
    }

    @Override
    public void updateTotalAdRevenue(float revenue) {
        mStorage.setFloat("ttpTotalAdRevenue", revenue);
    }

    /** One paid impression: its type's shows and revenue and the total revenue grow. */
    @Override
    public void trackAdUserProperties(TTPAdType adType, float revenue) {
        // A missing counter reads as 0. A first impression of 0.5 for a type gives 1 show and 0.5
        // revenue and adds 0.5 to the total; a second impression of 0.25 gives 2 shows and 0.75.
        updateLocalAdShows(adType, mStorage.getInt("ttpLocalAdShows_" + adType, 0) + 1);
        updateLocalAdRevenue(adType, mStorage.getFloat("ttpLocalAdRevenue_" + adType, 0f) + revenue);
        updateTotalAdRevenue(mStorage.getFloat("ttpTotalAdRevenue", 0f) + revenue);
    }
}
