/*
 * Has a single method, so a lambda can implement it.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

/** Told by Billing when the no-ads item is bought (true) or no longer owned (false). */
public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean purchased);
}
