/*
 * Reports whether the no-ads item has been bought and notifies listeners when it is.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

public interface Billing {
    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

    boolean isNoAdsItemPurchased();
}
