/*
 * The side that TTPInterstitialImpl drives. It sets the listener and the mode, starts caching once
 * mediation is up, checks loaded before each show, and only ever calls the two-argument show.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

/** An interstitials provider (TTPAdProvider.getNewInterstitialAdProvider), as its service uses it. */
public interface TTPInterstitialsProvider {
    boolean loaded();

    void startCaching();

    void show(String location);

    void show(String location, TTPInterstitialRvMode rvMode);

    void setConfiguration(TTPInterMode mode);

    void setListener(TTPInterstitialEventsListener listener);
}
