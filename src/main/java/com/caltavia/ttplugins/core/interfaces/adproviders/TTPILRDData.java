/*
 * Holds impression revenue data: the revenue, currency, precision and creative id are fixed at
 * construction. The network placement, placement and ad unit id are filled in later by setters and
 * stay null until set. Instances are passed to AppsFlyer.reportAdView and
 * TTPBannerAdsListener.onILRDData.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/** Impression-level revenue of one paid ad impression. */
public class TTPILRDData {
    private final float mRevenue;
    private final String mCurrency;
    private final String mPrecision;
    private final String mCreativeIdentifier;
    /**
     * Not final: set together with mPlacement by setAdditionalILRDData.
     */
    private String mNetworkPlacement;
    private String mPlacement;
    private String mAdUnitId;

    public TTPILRDData(float revenue, String currency, String precision, String creativeIdentifier) {
        mRevenue = revenue;
        mCurrency = currency;
        mPrecision = precision;
        mCreativeIdentifier = creativeIdentifier;
    }

    public void setAdditionalILRDData(String networkPlacement, String placement) {
        mNetworkPlacement = networkPlacement;
        mPlacement = placement;
    }

    public float getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public String getCreativeIdentifier() {
        return mCreativeIdentifier;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * getAdUnitId returns null until this has been called.
     */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }
}
