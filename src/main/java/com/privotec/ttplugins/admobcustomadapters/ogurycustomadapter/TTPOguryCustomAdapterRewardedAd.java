/*
 * Serves Ogury opt-in video ads as AdMob rewarded ads through the mediation Adapter API. AdMob
 * calls initialize, which reports success at once, and then loadRewardedAd, which reads the Ogury
 * keys from the server parameters, starts the SDK and loads the video. The load callback and the
 * ad callback it returns on success are both kept in fields. Ogury listener events go to the load
 * callback until the load succeeds and to the ad callback afterwards. showAd plays the loaded
 * video, and each reward reaches AdMob as a RewardItem built from the Ogury reward.
 */
package com.privotec.ttplugins.admobcustomadapters.ogurycustomadapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryOptinVideoAd;
import com.ogury.ed.OguryOptinVideoAdListener;
import com.ogury.ed.OguryReward;

import java.util.List;

public class TTPOguryCustomAdapterRewardedAd extends Adapter implements MediationRewardedAd {

    private final static String LOG_TAG = TTPOguryCustomAdapterRewardedAd.class.getSimpleName();
    /**
     * Set in loadRewardedAd and used to report load success or failure.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mAdLoadCallback;
    /**
     * Null until the load succeeds; the events that check it are dropped before then, and errors
     * fall through to the load callback.
     */
    private MediationRewardedAdCallback mRewardedAdCallback;
    private OguryOptinVideoAd optinVideo;
    private String mUnitId;

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // No setup happens here; the Ogury SDK is started with its asset key on each load instead.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        String versionString = "5.2.0.2";
        // Splits on literal dots; the escape is needed because split takes a regular expression.
        String[] splits = versionString.split("\\.");

        if (splits.length >= 4) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]) * 100 + Integer.parseInt(splits[3]);
            return new VersionInfo(major, minor, micro);
        }

        String logString = String.format(
                "Unexpected adapter version format: %s. Returning 0.0.0 for adapter version.",
                versionString);
        Log.w(LOG_TAG, logString);
        return new VersionInfo(0, 0, 0);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = TTPOgurySDKWrapper.getInstance().getSdkVersion();
        String[] splits = versionString.split("\\.");

        // Only the first three dot-separated parts are read, as major, minor and micro; extra
        // parts are ignored, and fewer than three fall back to 0.0.0 below.
        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);
            return new VersionInfo(major, minor, micro);
        }

        String logString =
                String.format(
                        "Unexpected SDK version format: %s. Returning 0.0.0 for SDK version.",
                        versionString);
        Log.w(LOG_TAG, logString);
        return new VersionInfo(0, 0, 0);
    }

    @Override
    public void loadRewardedAd(final MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                               MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        Bundle bundle = mediationRewardedAdConfiguration.getServerParameters();

        // Without a bundle there is nothing to parse, so the load fails at once and neither
        // callback field is stored.
        if(bundle == null) {
            Log.e(LOG_TAG, "loadRewardedAd: server parameters are null");
            mediationAdLoadCallback.onFailure(new AdError(8, "loadRewardedAd: server parameters are null", LOG_TAG));
            return;
        }

        // The Ogury keys arrive as a JSON string under the "parameter" key; the wrapper parses it
        // into an asset key and an ad unit id.
        String serverParam = bundle.getString("parameter");

        final TTPOgurySDKWrapper.OguryKeys keys = TTPOgurySDKWrapper.getInstance().parseOguryKeys(serverParam);

        mAdLoadCallback = mediationAdLoadCallback;

        if (keys.valid) {
            mUnitId = keys.adUnitId;
            final Context context = mediationRewardedAdConfiguration.getContext();
            TTPOgurySDKWrapper.getInstance().initSdk(context, keys.assetKey);
            // The listener below needs this adapter to pass to onSuccess; inside the anonymous
            // class, this would refer to the listener.
            final TTPOguryCustomAdapterRewardedAd adapter = this;
            optinVideo = new OguryOptinVideoAd(context, mUnitId);
            optinVideo.setListener(new OguryOptinVideoAdListener() {
                @Override
                public void onAdRewarded(final OguryReward oguryReward) {
                    Log.d(LOG_TAG, "User has received reward '" + oguryReward.getName() + "' with value: " + oguryReward.getValue());
                    if (mRewardedAdCallback != null) {
                        // The Ogury reward's name and value become the reward item's type and amount
                        mRewardedAdCallback.onUserEarnedReward(new RewardItem() {
                            @Override
                            public String getType() {
                                return oguryReward.getName();
                            }

                            @Override
                            public int getAmount() {
                                try {
                                    // The Ogury reward value is a string: "10" gives an amount of
                                    // 10, while a non-numeric value gives 0.
                                    return Integer.parseInt(oguryReward.getValue());
                                } catch (NumberFormatException e) {
                                    return 0;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (mAdLoadCallback != null) {
                        // onSuccess returns the callback used for all later events of this ad,
                        // including the reward.
                        mRewardedAdCallback = mAdLoadCallback.onSuccess(adapter);
                    }
                }

                @Override
                public void onAdDisplayed() {
                    if (mRewardedAdCallback != null) {
                        // One Ogury display event becomes three AdMob reports: opened, video
                        // started and an impression.
                        mRewardedAdCallback.onAdOpened();
                        mRewardedAdCallback.onVideoStart();
                        mRewardedAdCallback.reportAdImpression();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (mRewardedAdCallback != null) {
                        mRewardedAdCallback.reportAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (mRewardedAdCallback != null) {
                        // Each close is also reported as video completion, right after the close
                        // itself.
                        mRewardedAdCallback.onAdClosed();
                        mRewardedAdCallback.onVideoComplete();
                    }
                }

                @Override
                public void onAdError(OguryError oguryError) {
                    // An error after a successful load is a show failure and goes to the ad's
                    // callback; before it, to the load callback.
                    AdError error = TTPOgurySDKWrapper.toAdMobError(oguryError, LOG_TAG);
                    if (mRewardedAdCallback != null) {
                        mRewardedAdCallback.onAdFailedToShow(error);
                    } else if (mAdLoadCallback != null) {
                        mAdLoadCallback.onFailure(error);
                    }
                }
            });
            optinVideo.load();
        } else {
            Log.e(LOG_TAG, "Not able to parse optional param for Ogury keys. will not request rewarded ads");
            mAdLoadCallback.onFailure(new AdError(8,
                    "Not able to parse optional param for Ogury keys. will not request rewarded ads", LOG_TAG));
        }
    }

    @Override
    public void showAd(Context context) {
        Log.v(LOG_TAG, "showAd");
        // optinVideo is created in loadRewardedAd, so showAd requires a prior load with valid
        // keys.
        optinVideo.show();
    }
}
