/*
 * Reports a banner's request, load, load failure and impression revenue to the banners service.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** What a banner manager tells the banners service. */
public interface TTPBannerAdsListener {
    void sendAdRequestEvent(String adKey, String adRequestId);

    void onAdLoaded(TTPAd banner, Double revenue);

    void onAdFailedToLoad(TTPAd banner, String message);

    void onILRDData(TTPAd banner, TTPILRDData data);
}
