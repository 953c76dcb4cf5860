/*
 * Reports interstitial events keyed by the ad network's name, plus raw ILRD JSON and revenue as a
 * double. TTPInterstitialImpl implements it and turns most of these events into Unity messages.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/** What an interstitials provider tells the service that uses it. */
public interface TTPInterstitialEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdClicked(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdShown(String adNetwork);

    void onILRD(JSONObject ilrd);

    void disableAd();

    void onAdRevenueReceived(double revenue);

    void onAdFailedToShow(String adNetwork, String error);
}
