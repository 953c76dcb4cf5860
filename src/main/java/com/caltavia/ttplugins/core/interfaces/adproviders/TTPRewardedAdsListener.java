/*
 * Mirrors the interstitial ad listener for rewarded ads and adds an isWaterfall flag to loads and
 * load failures. Its show failure takes an ad unit id where the interstitial listener takes an
 * eCPM, and its debug revenues are Floats.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/**
 * Told by the rewarded ads of their requests, loads, shows and revenue. The forms with two trailing
 * Doubles carry the calculated and ad-unit CPMs of a floor-adjusted or dynamic request.
 */
public interface TTPRewardedAdsListener {
    void sendAdRequest(String adUnitId, String adRequestId);

    void sendAdRequest(String adUnitId, String adRequestId, Double calculatedCpm, Double adUnitCpm);

    /**
     * isWaterfall comes after the ad unit id, where the interstitial listener has
     * shouldTrackAsAdValuePaid.
     */
    void onLoaded(TTPAd ad, Double revenue, String adUnitId, boolean isWaterfall);

    void onLoaded(TTPAd ad, Double revenue, String adUnitId, boolean isWaterfall, Double calculatedCpm, Double adUnitCpm);

    /**
     * isExhausted and isWaterfall are adjacent booleans, so a call that swaps them still compiles.
     */
    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, boolean isExhausted, boolean isWaterfall);

    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, boolean isExhausted, boolean isWaterfall, Double calculatedCpm, Double adUnitCpm);

    void onAdIsReady(String adNetworkName);

    void onAdIsNotReady(String error, String adNetworkName);

    /**
     * Gives a bare amount with no ad, unlike onAdRevenuePaid, which carries the ad and its ILRD
     * data.
     */
    void onAdRevenueReceived(double revenue);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId, Double calculatedCpm, Double adUnitCpm);

    void onShown(TTPAd ad);

    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    /**
     * The second argument is the ad unit id and the error comes last, so the order differs from
     * the interstitial form.
     */
    void onShowFailed(TTPAd ad, String adUnitId, String error);

    /**
     * The three lists are parallel, and the revenues are Floats, not the Doubles used elsewhere.
     */
    void onDebugCurrentAdShow(List<String> adUnitIds, List<String> adProviders, List<Float> revenues);

    void disableAd();
}
