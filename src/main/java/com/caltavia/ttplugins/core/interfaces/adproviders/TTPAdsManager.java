/*
 * Creates rewarded, interstitial and banner managers, each bound to the listener passed in, and
 * provides the mediation provider, consent forwarding, and the platform's name and default
 * network.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** The mediation platform's ads manager (ClassPaths.AD_MANAGER). */
public interface TTPAdsManager extends TTPRequestKeywords {
    // The factories of the rewarded video, interstitial and banner managers come here with those managers.

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener listener);

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener listener);

    TTPBannerManager createBannerManager(TTPBannerAdsListener listener);

    TTPMediationProvider getMediationProvider();

    TTPForwardConsent getForwardConsent();

    String getAdPlatform();

    String getDefaultNetworkName();

    /**
     * These four connectivity flags match the ones TTPAdProvider exposes.
     */
    boolean canCacheWithoutInternet();

    boolean canShowWithoutInternet();

    boolean shouldCacheOnAppResume();

    boolean shouldCacheOnShow();
}
