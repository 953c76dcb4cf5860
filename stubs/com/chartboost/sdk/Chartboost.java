// Stand-in for the Chartboost ads SDK's static API (legacy interstitials): there is no ad server, so a cache
// request fills unless noFill is set, and completes on the main thread through the delegate; a shown ad stays
// on screen until close() (the user closing it) or a back press.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public enum CBPIDataUseConsent { YES_BEHAVIORAL, NO_BEHAVIORAL }

    /** Set by a test or host: cache requests find no ad. */
    public static boolean noFill;
    /** The last consent given, the location on screen (null: none), the locations holding an ad. */
    public static CBPIDataUseConsent consent;
    public static String showing;
    public static final Set<String> cached = new HashSet<>();
    private static ChartboostDelegate delegate;

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent c) {
        consent = c;
    }

    public static void startWithAppId(Context context, String id, String signature) {
        // The id and signature are ignored and initialization always reports success, whereas the
        // Chartboost SDK uses them to identify the app to its ad server.
        post(() -> delegate.didInitialize());
    }

    /**
     * Ignored here; in the SDK it sets how much it logs.
     */
    public static void setLoggingLevel(CBLogging.Level level) {}

    /**
     * Ignored: a shown ad is never cached again here, while the SDK, with auto-caching on, caches
     * the next one itself.
     */
    public static void setAutoCacheAds(boolean autoCache) {}

    public static synchronized boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void cacheInterstitial(String location) {
        post(() -> {
            if (noFill) {
                delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                return;
            }
            synchronized (Chartboost.class) { cached.add(location); }
            delegate.didCacheInterstitial(location);
        });
    }

    public static void showInterstitial(String location) {
        post(() -> {
            if (!hasInterstitial(location) || showing != null) {
                delegate.didFailToLoadInterstitial(location, showing != null
                        ? CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE : CBError.CBImpressionError.NO_AD_FOUND);
                return;
            }
            synchronized (Chartboost.class) { cached.remove(location); }
            showing = location;
            delegate.didDisplayInterstitial(location);
        });
    }

    /** The user closes the ad on screen. */
    public static boolean close() {
        String location = showing;
        if (location == null) return false;
        showing = null;
        delegate.didCloseInterstitial(location);
        delegate.didDismissInterstitial(location);
        return true;
    }

    public static boolean onBackPressed() {
        return close();
    }
}
