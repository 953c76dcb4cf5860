/*
 * Serves a house interstitial as an AdMob rewarded ad through the mediation adapter API.
 * Initialization and loading succeed immediately, and showAd creates and shows the house
 * interstitial. The house interstitial's shown, closed and clicked callbacks become rewarded-ad
 * events on the callback returned when the load succeeded. loadRewardedAd must therefore run
 * before showAd for those events to reach AdMob.
 */
package com.privotec.adsmanager.customadapters.tt_plugins_rewardedads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitial;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

import java.util.List;

public class TTPHouseRVAdmobAdapter extends Adapter implements MediationRewardedAd, TTPHouseInterstitialListener
{
    private final static String TAG = TTPHouseRVAdmobAdapter.class.getSimpleName();
    TTPHouseInterstitial mHouseInterstitial;
    /**
     * Null until loadRewardedAd succeeds, which is why every event method checks it first.
     */
    private MediationRewardedAdCallback mRewardedAdCallback;

    @Override
    public void showAd(Context context)
    {
        // A fresh house interstitial is created on every show, with this adapter as its listener.
        mHouseInterstitial = TTPHouseInterstitialFactory.getInstance().createHouseInterstitial(this);
        mHouseInterstitial.show();
        Log.d(TAG, "TTPHouseRVAdmobAdapter  showAd");

    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        Log.d(TAG, "TTPHouseRVAdmobAdapter  initialize");
        // Nothing is set up, so initialization is reported as successful right away.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        // Both the adapter version and the SDK version are reported as 1.0.0.
        return new VersionInfo(1, 0,0);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(1, 0,0);
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // The load succeeds without fetching anything, and onSuccess hands back the callback that
        // later events are sent on.
        mRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
        Log.d(TAG, "TTPHouseRVAdmobAdapter  loadRewardedAd");
    }

    @Override
    public void onShown()
    {
        Log.d(TAG, "TTPHouseRVAdmobAdapter  onShown");
        if (mRewardedAdCallback != null)
        {
            mRewardedAdCallback.onAdOpened();
            //for Admob to start video play adProgress
            mRewardedAdCallback.onVideoStart();
            // An impression is counted as soon as the ad is shown, not on completion.
            mRewardedAdCallback.reportAdImpression();
        }
    }

    @Override
    public void onClosed() {
        Log.d(TAG, "onShown  onShown");
        if (mRewardedAdCallback != null)
        {
            // On close, the video is reported complete and a reward is granted whether or not
            // anything was watched. The reward has type houseInter and amount 0.
            mRewardedAdCallback.onVideoComplete();
            mRewardedAdCallback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    return "houseInter";
                }

                @Override
                public int getAmount() {
                    return 0;
                }
            });
            // Closing is reported last, after the completion and reward events.
            mRewardedAdCallback.onAdClosed();
        }
    }

    @Override
    public void onClicked() {
        Log.d(TAG, "onClicked  onShown");
        if (mRewardedAdCallback != null)
            mRewardedAdCallback.reportAdClicked();

    }
}
