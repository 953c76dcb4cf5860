/*
 * Wraps one interstitial ad slot. It holds the slot's key and a status (NotCached, Caching,
 * Cached, Showing) and drives a TTPInterstitialsProvider. The constructor sets a listener on the
 * provider that updates the status on load, failure and close, then forwards each event to the
 * load or show callback supplied by the caller. cacheAdIfNeeded starts a load only when a key is
 * set, the status is NotCached and the provider has nothing loaded. show sets the status to
 * Showing and calls the provider on the activity's UI thread. Status writes from the listener and
 * from show lock the ad object, as the synchronized status readers do.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import org.json.JSONObject;

public class TTPInterstitialAd {

    private final static String TAG = TTPInterstitialAd.class.getSimpleName();
    private String mKey;
    private boolean mEnabled;
    /**
     * cacheAd sets Caching, onAdLoaded sets Cached and show sets Showing; onAdClosed,
     * onAdFailedToLoad, onAdFailedToShow and setStatusNotCached return it to NotCached.
     */
    private TTPInterstitialStatus mStatus;
    private final TTPInterstitialsProvider mInterstitialsProvider;

    private final Activity mActivity;
    private final TTPInterstitialAdLoadCallback mInterstitialAdLoadCallback;
    private final TTPInterstitialAdShowCallback mInterstitialAdShowCallback;

    public TTPInterstitialAd(String key, Activity activity, TTPInterstitialsProvider interstitialsProvider
            , TTPInterstitialAdLoadCallback loadCallback, TTPInterstitialAdShowCallback showCallback) {
        Log.d(TAG, "init:key=" + key);
        mKey = key;
        mEnabled = true;
        mActivity = activity;
        mStatus = TTPInterstitialStatus.NotCached;
        mInterstitialsProvider = interstitialsProvider;
        mInterstitialAdLoadCallback = loadCallback;
        mInterstitialAdShowCallback = showCallback;
        // Apart from setStatusNotCached, these provider callbacks are the only way the status
        // leaves Caching or Showing.
        mInterstitialsProvider.setListener(new TTPInterstitialsListener() {
            @Override
            public void onAdClicked(String adNetwork) {
                mInterstitialAdShowCallback.onAdClicked(adNetwork);
            }

            @Override
            public void onAdClosed(String adNetwork) {
                // The ad is the lock, shared with the synchronized methods of this class.
                synchronized (TTPInterstitialAd.this) {
                    // Returning to NotCached lets the next cacheAdIfNeeded load a fresh ad.
                    mStatus = TTPInterstitialStatus.NotCached;
                }
                mInterstitialAdShowCallback.onAdDismissedFullScreenContent(adNetwork);
            }

            @Override
            public void onAdFailedToLoad(String adNetwork, String error) {
                Log.d(TAG, "onAdFailedToLoad:" + error);
                synchronized (TTPInterstitialAd.this) {
                    // After a failed load the status is NotCached again, so the next
                    // cacheAdIfNeeded retries.
                    mStatus = TTPInterstitialStatus.NotCached;
                }
                mInterstitialAdLoadCallback.onAdFailedToLoad(adNetwork, error);
            }

            @Override
            public void onAdFailedToShow(String adError) {
                synchronized (TTPInterstitialAd.this) {
                    mStatus = TTPInterstitialStatus.NotCached;
                }
                mInterstitialAdShowCallback.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdImpression(String adNetwork) {
                mInterstitialAdShowCallback.onAdImpression(adNetwork);
            }

            @Override
            public void onAdLoaded(String adNetwork) {
                Log.d(TAG, "onAdLoaded:");
                synchronized (TTPInterstitialAd.this) {
                    // Cached is set before the callback, so the callback sees isReady true when
                    // the provider reports loaded.
                    mStatus = TTPInterstitialStatus.Cached;
                }
                mInterstitialAdLoadCallback.onAdLoaded(adNetwork);
            }

            @Override
            public void onAdRevenueReceived(double adRevenue) {
                Log.d(TAG, "onAdRevenueReceived: " + adRevenue);
                mInterstitialAdLoadCallback.onAdRevenueReceived(adRevenue);
            }

            @Override
            public void onAdShown(String adNetwork) {
                // Showing the ad does not change the status; it stays Showing until a close or a
                // show failure.
                Log.v(TAG, "local log - adShow , params - " +  mInterstitialsProvider.getAdShowEventParameters());
                Log.v(TAG, "local log - custom_ad_impression , params - " + mInterstitialsProvider.createFirebaseAdImpressionEvent());

                mInterstitialAdShowCallback.onAdShowedFullScreenContent(adNetwork);
            }

            @Override
            public void onILRD(JSONObject jsonObject) {
                mInterstitialAdShowCallback.onPaidEvent(jsonObject);
            }
        });
    }

    public void cacheAd() {
        Log.d(TAG, "cacheAd:");
        // No checks are made here, and the status is set without the lock; cacheAdIfNeeded is the
        // guarded entry point. onRequest is called before loadAd, so the request is reported
        // before any load result.
        mStatus = TTPInterstitialStatus.Caching;
        mInterstitialAdLoadCallback.onRequest();
        mInterstitialsProvider.loadAd(mKey);
    }

    public void cacheAdIfNeeded() {
        Log.d(TAG, "cacheAdIfNeeded:");
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing interstitial key - ad will not load");
            return;
        }

        // Example: a status of Caching or Cached, or a provider that already holds a loaded ad,
        // skips the load; only NotCached with nothing loaded proceeds.
        if (notCached() && !isLoaded())
            cacheAd();
    }

    public synchronized boolean cached() {
        return mStatus == TTPInterstitialStatus.Cached;
    }

    public boolean canShowWithoutInternetConnection() {
        return mInterstitialsProvider.canShowWithoutInternetConnection();
    }

    public boolean enabled() {
        return mEnabled;
    }

    public String getAdNetwork() {
        return mInterstitialsProvider.getAdNetwork();
    }

    public String getKey() {
        return mKey;
    }

    public TTPInterstitialStatus getStatus() {
        return mStatus;
    }

    public boolean isLoaded() {
        return mInterstitialsProvider.loaded();
    }

    /**
     * Both conditions must hold: for example, once show has set Showing, this is false even if the
     * provider still reports loaded.
     */
    public boolean isReady() {
        return isLoaded() && cached();
    }

    public synchronized boolean isViewVisible() {
        return mStatus == TTPInterstitialStatus.Showing;
    }

    public boolean keyIsEmpty() {
        return TextUtils.isEmpty(mKey);
    }

    public synchronized boolean notCached() {
        return mStatus == TTPInterstitialStatus.NotCached;
    }

    /**
     * No method here reads this flag; callers check it through enabled().
     */
    public void setEnabled(boolean mEnabled) {
        this.mEnabled = mEnabled;
    }

    /**
     * The new key is used by the next cacheAd, and an empty key stops cacheAdIfNeeded from
     * loading.
     */
    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    public synchronized void setStatusNotCached() {
        this.mStatus = TTPInterstitialStatus.NotCached;
    }

    public void show(String location) {
        // The status changes only when the runnable runs, so isViewVisible stays false until the
        // UI thread picks it up.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locks the ad, as its synchronized readers do.
                synchronized (TTPInterstitialAd.this) {
                    mStatus = TTPInterstitialStatus.Showing;
                }
                mInterstitialsProvider.show(location);
            }
        });
    }
}
