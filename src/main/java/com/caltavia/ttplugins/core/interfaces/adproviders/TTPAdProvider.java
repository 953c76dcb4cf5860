package com.caltavia.ttplugins.core.interfaces.adproviders;

/** The ad-provider service (ClassPaths.AD_PROVIDER): consent, mediation start and the per-type providers. */
public interface TTPAdProvider {
    // The builders of the interstitial and rewarded ads providers and the floor/dynamic members come here
    // with those providers.

    TTPInterstitialsProvider getNewInterstitialAdProvider();

    boolean canCacheWithoutInternet();

    boolean canShowWithoutInternet();

    boolean shouldCacheOnShow();

    boolean shouldCacheOnAppResume();

    boolean isMediationInitiated();

    void register(TTPMediationListener mediationListener);
}
