/*
 * Listens for interstitial backfill and is given the Interstitials service to backfill from.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;

public interface RewardedAds extends TTPInterBackfillAdListener {
    void setInterstitialService(Interstitials interstitials);
}
