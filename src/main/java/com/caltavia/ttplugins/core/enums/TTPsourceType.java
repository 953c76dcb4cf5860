/*
 * Names the sources that can start a flow, each with the text used for it in messages, and
 * converts between the two.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPsourceType
{
    TTP_NONE("none"),
    TTP_INTERSTITIAL("interstitial"),
    TTP_STAND("stand"),
    TTP_RV("rewardedVideo"),
    TTP_RATEUS("rateus"),
    TTP_GPG_SIGNIN("social"),
    TTP_OPENADS("openAds"),
    TTP_LOADING_SCREEN("loadingScreen"),
    TTP_REWARDED_INTERSTITIAL("rewardedInterstitial"),
    TTP_REWARDED_INTERSTITIAL_POPUP("rewardedInterstitialPopup"),
    TTP_NATIVE_CAMPAIGN("nativeCampaignPopup"),
    TTP_UMP("umpConsentForm");

    private final String mText;

    private TTPsourceType(final String text)
    {
        mText = text;
    }

    @Override
    public String toString()
    {
        return mText;
    }

    /**
     * Matching ignores case, so "REWARDEDVIDEO" yields TTP_RV; null or unmatched text yields
     * TTP_NONE rather than throwing.
     */
    public static TTPsourceType fromString(final String text)
    {
        if (text != null)
        {
            for (TTPsourceType type : TTPsourceType.values())
            {
                if (text.equalsIgnoreCase(type.mText))
                    return type;
            }
        }
        return TTP_NONE;
    }
}
