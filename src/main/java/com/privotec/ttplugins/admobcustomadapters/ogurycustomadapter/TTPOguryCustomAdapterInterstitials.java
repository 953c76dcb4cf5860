/*
 * Serves Ogury interstitials through AdMob's custom event interstitial interface.
 * requestInterstitialAd parses the Ogury keys, starts the SDK and loads an Ogury interstitial. The
 * interstitial's listener forwards load, display, click, close and error events one to one to the
 * AdMob listener. AdMob later calls showInterstitial to present the loaded ad.
 */
package com.privotec.ttplugins.admobcustomadapters.ogurycustomadapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryInterstitialAd;
import com.ogury.ed.OguryInterstitialAdListener;

public class TTPOguryCustomAdapterInterstitials implements CustomEventInterstitial {

    private final static String LOG_TAG = TTPOguryCustomAdapterInterstitials.class.getSimpleName();
    private CustomEventInterstitialListener mAdmobListener;
    private OguryInterstitialAd interstitial;

    @Override
    public void requestInterstitialAd(final Context context,
                                      CustomEventInterstitialListener listener,
                                      String serverParameter,
                                      MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtras) {
        final TTPOgurySDKWrapper.OguryKeys keys = TTPOgurySDKWrapper.getInstance().parseOguryKeys(serverParameter);

        // Kept in a field because the anonymous Ogury listener and the failure branch both report
        // through it.
        this.mAdmobListener = listener;

        if (keys.valid) {
            TTPOgurySDKWrapper.getInstance().initSdk(context, keys.assetKey);
            // A new Ogury ad object is created on each request and replaces any previous one.
            interstitial = new OguryInterstitialAd(context, keys.adUnitId);

            interstitial.setListener(new OguryInterstitialAdListener() {
                @Override
                public void onAdLoaded() {
                    mAdmobListener.onAdLoaded();
                }

                @Override
                public void onAdDisplayed() {
                    // Ogury's display event is what AdMob is told is the ad being opened.
                    mAdmobListener.onAdOpened();
                }

                @Override
                public void onAdClicked() {
                    mAdmobListener.onAdClicked();
                }

                @Override
                public void onAdClosed() {
                    mAdmobListener.onAdClosed();
                }

                @Override
                public void onAdError(OguryError oguryError) {
                    // Every Ogury error is reported as a load failure, even one raised while the
                    // ad is showing.
                    mAdmobListener.onAdFailedToLoad(TTPOgurySDKWrapper.toAdMobError(oguryError, LOG_TAG));
                }
            });

            interstitial.load();
        } else {
            Log.e(LOG_TAG, "Not able to parse optional param for Ogury keys. will not request interstitials");
            this.mAdmobListener.onAdFailedToLoad(new AdError(8,
                    "Not able to parse optional param for Ogury keys. will not request interstitials", LOG_TAG));
        }
    }

    @Override
    public void showInterstitial() {
        Log.v(LOG_TAG, "showInterstitial");
        // interstitial exists only after a request with valid keys, so this call must follow a
        // successful requestInterstitialAd.
        interstitial.show();
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        // Releases the reference to the AdMob listener that has been held since the last request.
        mAdmobListener = null;
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        Log.v(LOG_TAG, "onResume");
    }
}
