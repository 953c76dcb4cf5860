/*
 * Serves Ogury banners through AdMob's custom event banner interface. requestBannerAd reads the
 * Ogury keys from AdMob's server parameter through the shared wrapper, starts the Ogury SDK, then
 * builds and loads a banner view. An Ogury listener relays its callbacks to the stored AdMob
 * listener, and the loaded view is handed to AdMob in onAdLoaded. onDestroy tears down the view
 * created by the last request.
 */
package com.privotec.ttplugins.admobcustomadapters.ogurycustomadapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryBannerAdListener;
import com.ogury.ed.OguryBannerAdSize;
import com.ogury.ed.OguryBannerAdView;

public class TTPOguryCustomAdapterBanners implements CustomEventBanner {

    private final String LOG_TAG = getClass().getSimpleName();
    private CustomEventBannerListener mAdmobListener;
    private OguryBannerAdView adView;

    @Override
    public void requestBannerAd(final Context context,
                                CustomEventBannerListener listener,
                                String serverParameter,
                                AdSize size,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {

        final TTPOgurySDKWrapper.OguryKeys keys = TTPOgurySDKWrapper.getInstance().parseOguryKeys(serverParameter);

        // Stored before the key check so that both the Ogury callbacks and the invalid-key branch
        // below can report through it.
        mAdmobListener = listener;

        if (keys.valid) {
            TTPOgurySDKWrapper.getInstance().initSdk(context, keys.assetKey);

            adView = new OguryBannerAdView(context);
            adView.setAdUnit(keys.adUnitId);
            // The size argument from AdMob is not read here; every banner requests the fixed
            // 320x50 Ogury size.
            adView.setAdSize(OguryBannerAdSize.SMALL_BANNER_320x50);
            // Full width with wrapped height, so the banner stretches horizontally inside its
            // parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(params);
            adView.setListener(new OguryBannerAdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(LOG_TAG, "onAdLoaded");
                    // Passes the view built above to AdMob, which shows it; AdMob receives no view
                    // until this callback fires.
                    mAdmobListener.onAdLoaded(adView);
                }

                @Override
                public void onAdDisplayed() {
                    Log.i(LOG_TAG, "onAdDisplayed");
                }

                @Override
                public void onAdClicked() {
                    Log.i(LOG_TAG, "onAdClicked");
                    // A single Ogury click is reported to AdMob as three events, in this order:
                    // click, open, and leaving the app.
                    mAdmobListener.onAdClicked();
                    mAdmobListener.onAdOpened();
                    mAdmobListener.onAdLeftApplication();
                }

                @Override
                public void onAdClosed() {
                    Log.i(LOG_TAG, "onAdClosed");
                    mAdmobListener.onAdClosed();
                }

                @Override
                public void onAdError(OguryError oguryError) {
                    Log.i(LOG_TAG, "onAdError: " + oguryError.getMessage());
                    // Any Ogury error, including one raised after loading, is reported to AdMob as
                    // a load failure.
                    mAdmobListener.onAdFailedToLoad(TTPOgurySDKWrapper.toAdMobError(oguryError, LOG_TAG));
                }

            });

            adView.loadAd();
        } else {
            Log.e(LOG_TAG, "Not able to parse optional param for Ogury keys. will not request banners");
            this.mAdmobListener.onAdFailedToLoad(new AdError(8,
                    "Not able to parse optional param for Ogury keys. will not request banners", this.LOG_TAG));
        }
    }

    @Override
    public void onDestroy() {
        // adView stays null when no request was made or the keys were invalid, so destroy is
        // skipped then.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
