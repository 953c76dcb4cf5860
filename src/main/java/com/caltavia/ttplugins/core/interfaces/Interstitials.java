/*
 * Shows a ready interstitial at a location, optionally in a rewarded-backfill mode.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Interstitials {
    boolean isReady();

    /** Shows the ready interstitial at the location; false (and OnInterstitialsShowFailed) when none is ready. */
    boolean show(String location);

    /** The same, shown in the given mode (the rewarded service's backfill). */
    boolean show(String location, TTPInterstitialRvMode rvMode);
}
