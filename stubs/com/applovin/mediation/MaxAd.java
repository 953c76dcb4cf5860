// Stand-in for AppLovin MAX's loaded ad (com.applovin.mediation.MaxAd). There is no ad server: a load fills
// unless its ad unit id is in noFill or its floor extra ("jC7Fp", a CPM) is above the unit's bid; the ad pays
// the unit's revenue from revenues (default 0.001, a CPM of 1), through the network "AppLovin".
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class MaxAd {
    /** Set by a test or host: loads of these ad unit ids find no ad; revenue per impression by ad unit id. */
    public static final Set<String> noFill = new HashSet<>();
    public static final Map<String, Double> revenues = new HashMap<>();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final MaxAdWaterfallInfo waterfall;

    private MaxAd(String adUnitId, MaxAdFormat format, double revenue, MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.waterfall = waterfall;
    }

    /** The stand-in's load, shared by the ad classes: the result comes on the main thread (ad, or error). */
    public static void load(String adUnitId, MaxAdFormat format, Map<String, String> extras, BiConsumer<MaxAd, MaxError> result) {
        long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            double revenue = revenues.getOrDefault(adUnitId, 0.001);
            String floor = extras.get("jC7Fp");
            if (noFill.contains(adUnitId) || (floor != null && revenue * 1000 < Double.parseDouble(floor))) {
                result.accept(null, new MaxError("No Fill"));
                return;
            }
            MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(
                    new MaxMediatedNetworkInfo("com.applovin.mediation.adapters.AppLovinMediationAdapter"),
                    SystemClock.uptimeMillis() - start);
            result.accept(new MaxAd(adUnitId, format, revenue, new MaxAdWaterfallInfo(Collections.singletonList(response))), null);
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    /**
     * Always "AppLovin" here, while MAX names the network that served each ad.
     */
    public String getNetworkName() {
        return "AppLovin";
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * Always "exact" here; MAX reports each ad's own precision, such as estimated.
     */
    public String getRevenuePrecision() {
        return "exact";
    }

    public String getCreativeId() {
        return null;
    }

    public String getNetworkPlacement() {
        return null;
    }

    public String getPlacement() {
        return null;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
