/*
 * Unlike the interstitial events listener, shown, closed and failed-to-show also carry the
 * location, and a failed show gives the ad unit id in place of an error text.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/** Told by a rewarded ads provider of its ads' events, with the location of the show. */
public interface TTPRewardedVideoEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork, String location);

    void onAdClicked(String adNetwork);

    void onAdClosed(String adNetwork, String location);

    void onAdFailedToShow(String adNetwork, String adUnitId, String location);

    void onILRD(JSONObject ilrd);

    void onAdRevenueReceived(double revenue);

    void disableAd();
}
