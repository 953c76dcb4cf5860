// Stand-in for AppLovin MAX's interstitial (com.applovin.mediation.ads.MaxInterstitialAd): loadAd() gets an ad
// from the MaxAd stand-in (on the main thread); showAd() on a ready ad tells displayed, revenue paid and hidden
// (the user closing it), after which the ad is spent. destroy() lets go of its listeners and ad.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Ignored here, while MAX passes local extras such as an Amazon bid to the adapters.
     */
    public void setLocalExtraParameter(String key, Object value) {}

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return ad != null;
    }

    public void loadAd() {
        MaxAd.load(adUnitId, MaxAdFormat.INTERSTITIAL, extras, (loaded, error) -> {
            if (destroyed) return;
            ad = loaded;
            if (listener == null) return;
            if (loaded != null) listener.onAdLoaded(loaded);
            else listener.onAdLoadFailed(adUnitId, error);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
        ad = null;
    }

    public void showAd() {
        MaxAd shown = ad;
        if (shown == null) {
            Log.w("MaxInterstitialAd", "showAd: no ad is ready");
            return;
        }
        ad = null;
        // Showing always succeeds here; no click or display failure is ever reported.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            if (listener != null) listener.onAdHidden(shown);
        });
    }
}
