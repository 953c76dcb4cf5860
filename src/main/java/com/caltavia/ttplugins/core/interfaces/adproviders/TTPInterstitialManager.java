/*
 * A per-mode interstitial handle: setConfiguration picks the mode, startCaching loads an ad,
 * isLoaded tells whether show can play, and getShownInterstitial gives the ad on screen.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;

/** Runs the interstitial of a mode for its provider (made by TTPAdsManager.createInterstitialManager). */
public interface TTPInterstitialManager {
    boolean isLoaded();

    void startCaching();

    void show();

    void setConfiguration(TTPInterMode mode);

    /** The ad on screen, or null. */
    TTPAd getShownInterstitial();
}
