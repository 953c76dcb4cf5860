/*
 * Shows a cross-promotion at a location once isReady is true.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CrossPromotion {
    boolean isReady();

    boolean show(String location);
}
