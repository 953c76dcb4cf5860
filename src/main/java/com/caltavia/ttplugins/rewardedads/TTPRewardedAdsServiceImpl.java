/*
 * Connects a rewarded-ads provider from the ad provider service to Unity. The constructor
 * registers this object as the provider's event listener and sets a reward callback. It then picks
 * a caching mode from the rewardedAds config and starts caching either at once or when the ad
 * provider reports mediation ready. Unity calls isReady and show. sendToUnity turns every provider
 * event into one JSON message whose field names are the ones given in each call.
 */
package com.caltavia.ttplugins.rewardedads;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.enums.TTPRvMode;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewarded ads module (ClassPaths.REWARDED_ADS). It caches rewarded videos in the mode of the
 * "rewardedAds" config once mediation has started, shows one at a location when Unity asks, and
 * tells Unity each event of its provider and the reward earned.
 */
public class TTPRewardedAdsServiceImpl implements RewardedAds, TTPService, TTPRewardedVideoEventsListener {
    private static final String TAG = TTPRewardedAdsServiceImpl.class.getSimpleName();
    private static final String REWARDED_CONFIG_NAME = "rewardedAds";
    private static final String ADMOB_RV_KEY = "rewardedAdsAdMobKey";
    private static final String RV_WATERFALL = "rewardedAdsWaterfall";
    private static final String ALGORITHM_PATH = "algorithmPath";
    private static final String AD_UNIT_IDS = "adUnitIds";
    private static final String FLOOR_AD_UNITS = "floorAdUnits";

    /**
     * Fixed at construction; every public call and every cache or show request goes to this
     * provider.
     */
    private final TTPRewardedAdsProvider mProvider;
    private final TTPUnityMessenger mUnityMessenger;
    private Interstitials mInterstitials;

    public TTPRewardedAdsServiceImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        Log.d(TAG, "RewardedAds start.");
        mUnityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        TTPAdProvider adProvider = serviceMap.getService(TTPAdProvider.class);
        mProvider = adProvider.getNewRewardedAdsProvider();
        // Both listeners are set before caching can start, so no load or reward event arrives
        // without a receiver.
        mProvider.setListener(this);
        mProvider.setRewardListener((amount, label, adNetwork) -> sendToUnity("OnRewardedAdsReward",
                "amount", amount, "label", label, "adNetwork", adNetwork));

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        // A missing rewardedAds config also yields a null mode.
        TTPRvMode mode = modeFromConfig(configuration.getConfiguration(REWARDED_CONFIG_NAME));
        // Without a key the provider stays disabled and caches nothing.
        if (mode != null) {
            mProvider.setConfiguration(mode);
        }
        // If mediation has already started, caching begins now; otherwise startCaching is
        // registered as a callback and runs when mediation starts, whichever module finishes
        // first.
        if (adProvider.isMediationInitiated()) {
            mProvider.startCaching();
        } else {
            adProvider.register(mProvider::startCaching);
        }
    }

    /**
     * With an algorithm file: floor-adjusted over the config's ad unit eCPM map, or dynamic over its floor
     * ad units; else a waterfall when the config lists its keys, else the single key, else null.
     */
    private static TTPRvMode modeFromConfig(JSONObject config) {
        if (config == null) {
            return null;
        }
        String key = config.optString(ADMOB_RV_KEY, "");
        String algorithmPath = config.optString(ALGORITHM_PATH, "");
        JSONObject adUnitIds = config.optJSONObject(AD_UNIT_IDS);
        // Precedence: an algorithm path with an adUnitIds object wins over floorAdUnits, which
        // wins over a waterfall. Example: {algorithmPath:"a", adUnitIds:{},
        // rewardedAdsWaterfall:["x"]} gives FloorAdjusted. With the same path, no adUnitIds and
        // floorAdUnits present, it gives Dynamic.
        if (!algorithmPath.isEmpty() && adUnitIds != null) {
            return new TTPRvMode.FloorAdjusted(algorithmPath, adUnitIds, key);
        }
        // has only checks that the name is present, so floorAdUnits with any value selects Dynamic
        // when a path is set.
        if (!algorithmPath.isEmpty() && config.has(FLOOR_AD_UNITS)) {
            return new TTPRvMode.Dynamic(algorithmPath, key);
        }
        JSONArray waterfall = config.optJSONArray(RV_WATERFALL);
        // An empty waterfall array is treated as no waterfall and falls through to the single key.
        if (waterfall != null && waterfall.length() > 0) {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < waterfall.length(); i++) {
                // Keys keep the order they have in the config array.
                keys.add(waterfall.optString(i));
            }
            return new TTPRvMode.Waterfall(keys, key);
        }
        // Example: only rewardedAdsAdMobKey set gives SingleCaching with that key. A config with
        // none of these fields gives null.
        return key.isEmpty() ? null : new TTPRvMode.SingleCaching(key);
    }

    @Override
    public String getServiceVersion() {
        return "none";
    }

    @Override
    public void setInterstitialService(Interstitials interstitials) {
        mInterstitials = interstitials;
    }

    /** Called by Unity. */
    public boolean isReady() {
        // Reads the provider's loaded flag on every call; nothing is cached here.
        return mProvider.loaded();
    }

    /** Called by Unity. Without a ready ad Unity is told the show failed. */
    public boolean show(String location) {
        // A call with no loaded ad never reaches the provider. Unity instead gets
        // OnRewardedAdsShowFailed with the location and the error "not ready", and the method
        // returns false.
        if (!mProvider.loaded()) {
            Log.d(TAG, "show: no ad is ready");
            sendToUnity("OnRewardedAdsShowFailed", "location", location, "error", "not ready");
            return false;
        }
        mProvider.show(location);
        return true;
    }

    @Override
    public void onAdLoaded(String adNetwork) {
        sendToUnity("OnRewardedAdsReady", "loaded", true, "adNetwork", adNetwork);
    }

    @Override
    public void onAdFailedToLoad(String adNetwork, String error) {
        sendToUnity("OnRewardedAdsReady", "loaded", false, "adNetwork", adNetwork, "error", error);
    }

    @Override
    public void disableAd() {
        // Sent with only the loaded flag, so Unity gets a not-ready message with no adNetwork or
        // error field.
        sendToUnity("OnRewardedAdsReady", "loaded", false);
    }

    @Override
    public void onAdShown(String adNetwork, String location) {
        sendToUnity("OnRewardedAdsShown", "adNetwork", adNetwork, "location", location);
    }

    @Override
    public void onAdClicked(String adNetwork) {
        sendToUnity("OnRewardedAdsClicked", "adNetwork", adNetwork);
    }

    @Override
    public void onAdClosed(String adNetwork, String location) {
        sendToUnity("OnRewardedAdsClosed", "adNetwork", adNetwork, "location", location);
    }

    @Override
    public void onAdFailedToShow(String adNetwork, String adUnitId, String location) {
        sendToUnity("OnRewardedAdsShowFailed", "adNetwork", adNetwork, "adUnitId", adUnitId, "location", location);
    }

    @Override
    public void onILRD(JSONObject ilrd) {
        // The provider's ILRD object is forwarded as its own text, not rebuilt through
        // sendToUnity.
        mUnityMessenger.unitySendMessage("OnRewardedAdsILRD", ilrd.toString());
    }

    @Override
    public void onAdRevenueReceived(double revenue) {
        // Revenue is only logged; Unity is not told.
        Log.d(TAG, "onAdRevenueReceived: " + revenue);
    }

    /** A message to Unity whose text is a JSON object of the given names and values. */
    private void sendToUnity(String method, Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Arguments alternate name, value. Example: ("loaded", true, "adNetwork", "x") becomes
            // {"loaded":true,"adNetwork":"x"}. Callers must pass an even count, since the loop
            // reads i + 1.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // A null value makes put remove that name, so the field is missing from the
                // message. A JSONException ends the loop at that pair, but the pairs already added
                // are still sent.
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        mUnityMessenger.unitySendMessage(method, json.toString());
    }
}
