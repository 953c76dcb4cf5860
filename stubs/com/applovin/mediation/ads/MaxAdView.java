// Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView), made in the AppLovin SDK's
// context: loadAd() gets an ad from the MaxAd stand-in (on the main thread), the banner's impression paying its
// revenue; while auto-refresh is on (the default) a new ad is loaded every 30 s.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private static final long REFRESH_MILLIS = 30_000;
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.sdkContext());
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Ignored here: MAX hands local extras, such as an Amazon bid, to the network adapters.
     */
    public void setLocalExtraParameter(String key, Object value) {}

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        handler.removeCallbacks(refresh);
        MaxAd.load(adUnitId, MaxAdFormat.BANNER, extras, (loaded, error) -> {
            if (destroyed) return;
            if (autoRefresh) handler.postDelayed(refresh, REFRESH_MILLIS);
            if (listener == null) return;
            if (loaded == null) {
                listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            // No child view is ever added, so the banner stays empty where MAX renders the ad;
            // revenue also needs a listener set.
            listener.onAdLoaded(loaded);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(loaded);
        });
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, REFRESH_MILLIS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        stopAutoRefresh();
    }
}
