// Stand-in for AppLovin MAX's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd), one per ad unit id:
// loadAd() gets an ad from the MaxAd stand-in (on the main thread); showAd() on a ready ad tells displayed,
// revenue paid, rewarded (with reward, the MAX dashboard's reward: set by a test or host) and hidden, after
// which the ad is spent.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    public static MaxReward reward = new MaxReward(0, "");
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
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
        MaxAd.load(adUnitId, MaxAdFormat.REWARDED, extras, (loaded, error) -> {
            ad = loaded;
            if (listener == null) return;
            if (loaded != null) listener.onAdLoaded(loaded);
            else listener.onAdLoadFailed(adUnitId, error);
        });
    }

    public void showAd() {
        MaxAd shown = ad;
        if (shown == null) {
            Log.w("MaxRewardedAd", "showAd: no ad is ready");
            return;
        }
        ad = null;
        // Showing always succeeds here; no click or display failure is ever reported.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            if (listener != null) listener.onUserRewarded(shown, reward);
            if (listener != null) listener.onAdHidden(shown);
        });
    }
}
