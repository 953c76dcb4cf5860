/*
 * Serves one cross-promotion interstitial through the Chartboost SDK, always at the fixed
 * "sessionStart" location, behind the CrossPromotion interface. The constructor gathers
 * collaborators from the service map and reads the app id and signature from local configuration.
 * It then starts the SDK at once, or waits for remote config to supply or override the keys. After
 * didInitialize, handleCaching moves mStatus from NotCached to Caching to Cached to Showing, gated
 * by consent, connectivity, foreground state, no-ads purchase, the remote wait and the enabled
 * flag. SDK callbacks update mStatus, log analytics and fan out to every listener; a failed load
 * retries after a 30-second timer and a dismissal after a one-second delay.
 */
package com.caltavia.ttplugins.crosspromotion;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.caltavia.ttplugins.crosspromotion.android.TTPNativeCrossPromotionDelegate;
import com.caltavia.ttplugins.crosspromotion.unity.TTPUnityCrossPromotionDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is its own ChartboostDelegate, registered in initChartboost. It also listens to
 * privacy, billing and remote config, so most state changes reach it through callbacks rather than
 * direct calls.
 */
public class TTPCrossPromotionImpl extends ChartboostDelegate implements CrossPromotion, PrivacySettings.Listener, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener {
    private static final String TAG = TTPCrossPromotionImpl.class.getSimpleName();
    /**
     * Seeded from the connectivity manager in the constructor and then kept current by its
     * listener; caching only starts while this is true.
     */
    private boolean mConnected;
    /**
     * Retry delay in milliseconds after a failed load, i.e. 30 seconds.
     */
    private static final long CROSS_PROMOTION_CACHING_DELAY = 30000;
    /**
     * Non-null while a retry is pending, which stops a second retry from being scheduled; set to
     * null when the task fires and when the app pauses.
     */
    private Timer mTimer;
    /**
     * Set only by initChartboostLifecycle after the SDK reports didInitialize; until then
     * handleCaching returns at once and back presses are not passed to the SDK.
     */
    private boolean isChartboostInitialized = false;

    /**
     * The same key names are read from the local "crossPromotion" configuration and requested from
     * remote config.
     */
    static final String CROSS_PROMOTION_CHARTBOOST_APP_ID = "chartboostId";
    static final String CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE = "chartboostSignature";
    private static final String CROSS_PROMOTION_CONFIG_NAME = "crossPromotion";
    /**
     * Every has, cache and show call to the SDK uses this name; the location passed to show only
     * reaches analytics and the popup manager.
     */
    private static final String CROSS_PROMOTION_CHARTBOOST_LOCATION = "sessionStart";

    /**
     * Starts true in the constructor; only onRemoteConfigReady can clear it.
     */
    boolean mEnabled;
    /**
     * True from the constructor while remote config is enabled and has not answered; it holds back
     * both SDK start and caching.
     */
    boolean mWaitForRemote;
    String chartboostAppId;
    String chartboostAppSignature;

    /**
     * Allows only the first click per displayed ad to be reported; didDisplayInterstitial sets it
     * back to true.
     */
    private boolean mProcessClick;
    private boolean mApplicationInBG;
    private boolean mNoAdsPurchased;
    private Activity mActivity;
    /**
     * Holds the platform delegate (Unity or native) followed by the internal popup delegate; every
     * SDK event is fanned out to them in that order.
     */
    private List<TTPCrossPromotionDelegate> mListeners;
    /**
     * Set by each show call; analytics write "NA" while it is null.
     */
    private String mLocation;
    private PrivacySettings mPrivacySettings;
    private PopupMgr mPopupMgr;
    private Analytics mAnalytics;
    private TTPAppInfo mAppInfo;
    private PopupNotifier mPopupNotifier;
    private TTPSessionMgr mSessionMgr;
    /**
     * Callbacks and the timer thread both write this, so most reads and writes go through
     * synchronized(this); isReady and cacheAd access it without the lock.
     */
    private CrossPromotionStatus mStatus;

    /**
     * Leaves every field at its default; only the service-map constructor sets up collaborators,
     * listeners and the SDK.
     */
    public TTPCrossPromotionImpl(){

    }

    /**
     * The service map must supply TTPAppInfo, TTPConfiguration, TTPAppLifeCycleMgr and
     * TTPConnectivityManager, and the configuration must hold a "crossPromotion" object, because
     * these are used without null checks. The other services are optional.
     */
    public TTPCrossPromotionImpl(TTPServiceManager.ServiceMap aServiceMap, JSONObject globalConfig) {
        Log.d(TAG, "CrossPromotion start.");
        mEnabled = true;
        mPopupNotifier = aServiceMap.getService(PopupNotifier.class);
        mSessionMgr = aServiceMap.getService(TTPSessionMgr.class);
        mAppInfo = aServiceMap.getService(TTPAppInfo.class);
        mActivity = mAppInfo.getActivity();
        TTPConfiguration configuration = aServiceMap.getService(TTPConfiguration.class);
        JSONObject jsonData = configuration.getConfiguration(CROSS_PROMOTION_CONFIG_NAME);
        // A null fallback keeps missing keys null; TextUtils.isEmpty later treats null and "" the
        // same.
        chartboostAppId = jsonData.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
        chartboostAppSignature = jsonData.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);
        mStatus = CrossPromotionStatus.NotCached;

        TTPAppLifeCycleMgr appLifeCycleManager = aServiceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleManager.register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                // The back press counts as consumed only if the SDK is initialized and reports
                // that it handled the press; otherwise the default handling decides.
                if (isChartboostInitialized && Chartboost.onBackPressed())
                    return true;
                else
                    return super.onBackPressed();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
            }

            @Override
            public void onPaused() {
                super.onPaused();
                // Pausing cancels any pending retry so nothing loads in the background; onResume
                // clears the flag and calls handleCaching again.
                mApplicationInBG = true;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }

            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                Log.d(TAG, "onResume: isChartboostInitialized=" + isChartboostInitialized);
                mApplicationInBG = false;
                if (isChartboostInitialized)
                    handleCaching();
            }

            @Override
            public void onStart() {
                super.onStart();
                Log.d(TAG, "onStart");
            }

            @Override
            public void onStop() {
                super.onStop();
            }
        });
        mAnalytics = aServiceMap.getService(Analytics.class);
        RemoteConfig remoteConfig = aServiceMap.getService(RemoteConfig.class);
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            // Setting this makes the final check in the constructor skip initChartboost, so the
            // SDK starts from onRemoteConfigReady instead.
            mWaitForRemote = true;
            remoteConfig.addListener(this, mRemoteParametersSet);  //Registers for remote record
        }

        mPrivacySettings = aServiceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(this);
        }



        Billing billing = aServiceMap.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // Seeds the purchase state; later changes arrive through noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        } else {
            mNoAdsPurchased = false;
        }

        mPopupMgr = aServiceMap.getService(PopupMgr.class);
        mListeners = new ArrayList<>();

        // A Unity messenger selects the Unity delegate; without one, a native delegate bound to
        // the activity is used.
        TTPUnityMessenger messenger = aServiceMap.getService(TTPUnityMessenger.class);
        if (messenger!=null){
            mListeners.add(new TTPUnityCrossPromotionDelegate(messenger));
        }
        else{
            TTPNativeCrossPromotionDelegate crossPromotionDelegate = new TTPNativeCrossPromotionDelegate(mActivity);
            mListeners.add(crossPromotionDelegate);
        }

        // Turns show, show-failure and close events into popup manager reports. Show sends a PAUSE
        // request and close sends a RESUME request to the notifier, both tagged with this class's
        // simple name, so the two requests pair up.
        TTPCrossPromotionDelegate delegate = new TTPCrossPromotionDelegate() {
            @Override
            public void onFailedLoading(String details) {

            }

            @Override
            public void onLoaded() {

            }

            @Override
            public void onShowFailed(String details) {
                if (mPopupMgr!=null)
                    mPopupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL);
            }

            @Override
            public void onShown() {
                if (mPopupMgr!=null)
                    mPopupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL, mLocation, "admob-unknown");
                if (mPopupNotifier!=null)
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, TTPCrossPromotionImpl.this.getClass().getSimpleName());
            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onClosed() {
                if (mPopupMgr!=null)
                    mPopupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL);
                if (mPopupNotifier!=null)
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, TTPCrossPromotionImpl.this.getClass().getSimpleName());
            }
        };
        mListeners.add(delegate);
        mApplicationInBG = false;

        mProcessClick = true;
        TTPConnectivityManager connectivityManager = aServiceMap.getService(TTPConnectivityManager.class);
        // Reads the current state before registering, so caching decisions made before the first
        // change event still see real connectivity.
        mConnected = connectivityManager.isConnectedToTheInternet();
        connectivityManager.addListener(new TTPConnectivityManager.Listener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                mConnected = connected;
                Log.d(TAG, "onConnectivityChanged:: connected - " + connected);
                // Every change, up or down, reruns handleCaching; while disconnected, the
                // mConnected check inside it blocks any request.
                handleCaching();
            }
        });
        // With no remote config to wait for, the SDK starts inside the constructor.
        if (!mWaitForRemote)
            initChartboost();
    }

    private void cacheAd() {
        Log.d(TAG, "cacheAd: ");
        // Status becomes Caching before the key check. If the SDK already holds an ad it becomes
        // Cached without a request; otherwise it stays Caching until didCacheInterstitial or
        // didFailToLoadInterstitial changes it.
        mStatus = CrossPromotionStatus.Caching;

        if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature)){
            Log.d(TAG, "cacheAd: Missing chartboost appId or signature - ad will not load");
            return;
        }
        if (!Chartboost.hasInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION)) {
            Log.d(TAG, "cacheAd: caching...");
            Chartboost.cacheInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION);
            // Auto-caching is turned off after each request, so new loads only come from
            // handleCaching.
            Chartboost.setAutoCacheAds(false);
            logAnalytics("Cross Promotion Ad Request");
        }
        else {
            Log.d(TAG, "cacheAd: chartboost already has cached");
                mStatus = CrossPromotionStatus.Cached;
        }
    }

    /**
     * Requests an ad only when every gate passes. Example: after a dismissal the status is
     * NotCached; with the device online, the app in the foreground, no purchase, no remote wait
     * and mEnabled true, cacheAd runs. Any Caching, Cached or Showing status leaves the call with
     * no effect.
     */
    private void handleCaching(){
        Log.d(TAG, "handleCaching: isChartboostInitialized=" + isChartboostInitialized);
        if (!isChartboostInitialized){
            Log.d(TAG, "handleCaching: chartboost not initialized");
            return;
        }
        // The initial value is always overwritten by the locked snapshot of mStatus.
        CrossPromotionStatus status = CrossPromotionStatus.Cached;
        synchronized (this) {
            status = mStatus;
        }
        Log.d(TAG, "handleCaching: status=" + status);

        // While consent is unknown, caching is deferred; onConsentUpdate calls handleCaching again
        // once consent changes.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }


        if (!mNoAdsPurchased && !mApplicationInBG && mConnected && status == CrossPromotionStatus.NotCached && !mWaitForRemote && mEnabled){
            cacheAd();
        }

    }


    private void initChartboostLifecycle(){
        Log.d(TAG, "initChartboostLifecycle: ");
        // The flag must be set before the call below, because handleCaching returns early while it
        // is false.
        isChartboostInitialized = true;
        handleCaching();
    }

    //#region Analatycs
    private void logAnalytics(String aEvent){
        // Only four event names produce a log. "Ad Request" is logged with no parameters, "Ad Is
        // Ready" with adProvider, and "Ad Impression" and "Ad Click" with adProvider and location.
        // Any other name builds a JSON object but logs nothing.
        if (mAnalytics == null || aEvent == null) return;

        try {
            if(aEvent.equals("Cross Promotion Ad Request")){
                mAnalytics.logEvent(1L, aEvent,null, false, true);
            }

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("adProvider", "Chartboost");

            if (aEvent.equals("Cross Promotion Ad Is Ready")){
                mAnalytics.logEvent(1L, aEvent, jsonObject, false, true);
            }
            if (aEvent.equals("Cross Promotion Ad Impression") || aEvent.equals("Cross Promotion Ad Click")) {
                    jsonObject.put("location", mLocation != null ? mLocation : "NA");
                mAnalytics.logEvent(1L, aEvent, jsonObject, false, true);
            }
        } catch (JSONException aE) {
            aE.printStackTrace();
        }
    }


    /**
     * Turns the SDK's impression error into readable text for the log and for listeners. Values
     * not matched fall back to "Unknown Error (NAME)"; a null error reaches aError.name() and
     * throws NullPointerException.
     */
    private String parseChartboostError(CBError.CBImpressionError aError){
        if (aError == CBError.CBImpressionError.ASSETS_DOWNLOAD_FAILURE)
            return "Error downloading assets from Chartboost Server.";
        if (aError == CBError.CBImpressionError.ERROR_CREATING_VIEW)
            return "Error while creating views to display Chartboost ads.";
        if (aError == CBError.CBImpressionError.ERROR_DISPLAYING_VIEW)
            return "Error when trying to display view.";
        if (aError == CBError.CBImpressionError.ERROR_PLAYING_VIDEO)
            return "The Chartboost SDK has encountered an error while attempting to start video content.";
        if (aError == CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED)
            return "The Chartboost SDK is set to not show ads during the user’s first-ever session.";
        if (aError == CBError.CBImpressionError.NO_HOST_ACTIVITY)
            return "No current activity with Chartboost is properly integrated.";
        if (aError == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE)
            return "An impression is already visible or in the process of loading.";
        if (aError == CBError.CBImpressionError.INTERNAL)
            return "You enter NULL for your named location string.";
        if (aError == CBError.CBImpressionError.INVALID_RESPONSE)
            return "Invalid response from the Chartboost server.";
        if (aError == CBError.CBImpressionError.NO_AD_FOUND)
            return "Ad server hasn’t found an appropriate interstitial to deliver to the device. This could be due to location, campaign filters, fill rate, or other factors.";
        if (aError == CBError.CBImpressionError.SESSION_NOT_STARTED)
            return "A valid Chartboost session has not been detected.";
        if (aError == CBError.CBImpressionError.TOO_MANY_CONNECTIONS)
            return "Too many simultaneous requests made to or from the same named location.";
        if (aError == CBError.CBImpressionError.VIDEO_ID_MISSING)
            return "Video URL is missing in response.";
        if (aError == CBError.CBImpressionError.VIDEO_UNAVAILABLE)
            return "Video is not available in cache.";
        if (aError == CBError.CBImpressionError.WRONG_ORIENTATION)
            return "Chartboost sends an interstitial of the wrong orientation to the device.";
        return String.format("Unknown Error (%s)", aError.name());
    }

    private void processClick() {
        // After each display, only the first click logs the click analytics, the uiInteraction
        // "Click" event and onClicked on every listener.
        if (mProcessClick){
            mProcessClick = false;
            logAnalytics("Cross Promotion Ad Click");
            sendUiInteractionEvent("Location Manager Pop Ups - Click");
            for (TTPCrossPromotionDelegate listener : mListeners){
                listener.onClicked();

            }
        }

    }
    //#endregion

    //#region Chartboost Unique
    private void sendAdShowEvent() {
        // Fixed values describe an interstitial shown by the SDK. mSessionMgr is used without a
        // null check, so the session manager service must exist. On JSONException, the partly
        // filled object is still logged.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adProvider", "Chartboost");
            jsonObject.put("adType", "INTERSTITIAL");
            jsonObject.put("adStatus", "SHOWN");
            jsonObject.put("location", mLocation != null ? mLocation : "NA");
            jsonObject.put("inHouse", 0);
            jsonObject.put("incentivizedAd", false);
            jsonObject.put("sessionIndex", mSessionMgr.getSessionNumber());
            jsonObject.put("creativeId", "NA");
        } catch (JSONException aE) {
            aE.printStackTrace();
        }

        if (mAnalytics != null)
            mAnalytics.logEvent(6L, "adShow", jsonObject, false, true);
    }




    private void sendUiInteractionEvent(String aUiAction) {
        // Records popup impression, click or close with the last show location; "NA" is used when
        // none was given.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("UIAction", aUiAction);
            jsonObject.put("UILocation", mLocation != null ? mLocation : "NA");
            jsonObject.put("UIName", "chartboost");
            jsonObject.put("UIType", "Popup");
        } catch (JSONException aE) {
            aE.printStackTrace();
        }

        if (mAnalytics != null)
            mAnalytics.logEvent(2L, "uiInteraction", jsonObject, false, true);
    }

    public void didCacheInterstitial(String location) {
        super.didCacheInterstitial(location);

        Log.d(TAG, "didCacheInterstitial: " + location);
        // Marks the ad Cached even after a no-ads purchase, but listeners and analytics are only
        // told when there is no purchase; isReady still checks the purchase flag.
        synchronized (this) {
            mStatus = CrossPromotionStatus.Cached;
        }

        if (!mNoAdsPurchased) {
            logAnalytics("Cross Promotion Ad Is Ready");

            for (TTPCrossPromotionDelegate listener : mListeners)
                listener.onLoaded();
        }
    }
    //#endregion

    private void setConsent() {
        // Returns without forwarding while consent is unknown or under CCPA. Otherwise the second
        // argument is true when there are no privacy settings or consent is NE or PA, the third is
        // true for UA, and the fifth is true when settings exist and consent is not NE. Example:
        // consent PA gives true, false, the version, true.
        Log.d(TAG, "setConsent: ");

        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "setConsent - no consent yet.");
            return;
        }
        if (mPrivacySettings != null && mPrivacySettings.isCcpaJurisdiction()) {
            Log.d(TAG, "setConsent: ccpa jurisdiction, not needed to set consent");
            return;
        }

        TTPForwardConsentCrossPromotion.sharedInstance().setConsent(mAppInfo.getActivity(), mPrivacySettings == null || mPrivacySettings.getConsent() == ConsentType.NE || mPrivacySettings.getConsent() == ConsentType.PA, mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UA, mPrivacySettings != null ? mPrivacySettings.getVersion() : null, mPrivacySettings != null && mPrivacySettings.getConsent() != ConsentType.NE, mAnalytics);
    }

    @Override
    public void didClickInterstitial(String location) {
        super.didClickInterstitial(location);
        Log.d(TAG, "didClickInterstitial: ");
        // Reporting happens in processClick, which drops repeat clicks on the same impression.
        processClick();
    }


    @Override
    public void didCloseInterstitial(String location) {
        super.didCloseInterstitial(location);

        Log.d(TAG, "didCloseInterstitial: ");
    }


    @Override
    public void didDismissInterstitial(String location) {
        super.didDismissInterstitial(location);
        Log.d(TAG, "didDismissInterstitial: ");
        synchronized (this) {
            // Resetting to NotCached is what lets handleCaching request the next ad.
            mStatus = CrossPromotionStatus.NotCached;
        }

        sendUiInteractionEvent("Location Manager Pop Ups - Close");
        for (TTPCrossPromotionDelegate listener : mListeners){
            listener.onClosed();
        }

        // The Handler uses the calling thread's Looper; after 1000 ms it requests a fresh ad.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleCaching();
            }
        }, 1000);
    }


    @Override
    public void didDisplayInterstitial(String location) {
        super.willDisplayInterstitial(location);
        Log.d(TAG, "didDisplayInterstitial: ");
        // Re-arms click reporting for this new impression.
        mProcessClick = true;
        sendUiInteractionEvent("Location Manager Pop Ups - Impression");
        sendAdShowEvent();

        for (TTPCrossPromotionDelegate listener : mListeners){
            listener.onShown();
        }
    }


    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        super.didFailToLoadInterstitial(location, error);
        Log.d(TAG, "didFailToLoadInterstitial: " + parseChartboostError(error));
        synchronized (this) {
            // NotCached lets a later handleCaching call make a new request; listeners receive the
            // parsed error text.
            mStatus = CrossPromotionStatus.NotCached;
        }

        for (TTPCrossPromotionDelegate listener : mListeners)
            listener.onFailedLoading(parseChartboostError(error));

        // A retry is scheduled only while in the foreground and when none is already pending.
        if (!mApplicationInBG && mTimer == null){
            mTimer = new Timer();
            // The local copy lets the task cancel the Timer it runs on.
            final Timer timer = mTimer;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The fired timer is let go and its thread ended.
                    timer.cancel();
                    // Both this and handleCaching run on the timer's thread, not the main thread.
                    mTimer = null;
                    handleCaching();
                }
            }, CROSS_PROMOTION_CACHING_DELAY);
        }
    }

    //#region Chartboost Delegate
    @Override
    public void didInitialize() {
        super.didInitialize();
        Log.d(TAG, "didInitialize");

        // The flag check means repeated didInitialize callbacks start the lifecycle only once.
        if (!isChartboostInitialized)
            initChartboostLifecycle();

    }

    @Override
    public String getServiceVersion() {
        // TTPUtils parses the literal version string.
        return TTPUtils.parseServiceVersion("0.0.0.0.78");
    }
    //#endregion

    protected void initChartboost() {
        // The delegate is registered and consent is forwarded before startWithAppId, so the SDK
        // has both from the start. If either key is empty, nothing is registered, didInitialize
        // never arrives, and handleCaching stays inactive.
        Log.d(TAG, "initChartboost: appId=" + chartboostAppId + " appSignatureSet=" + !TextUtils.isEmpty(chartboostAppSignature));
        if (!TextUtils.isEmpty(chartboostAppId) &&  !TextUtils.isEmpty(chartboostAppSignature)) {
            Chartboost.setDelegate(this);
            setConsent();
            Chartboost.startWithAppId(mActivity, chartboostAppId, chartboostAppSignature);
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }
        else
            Log.d(TAG, "initChartboost: not initialized: key is empty");
    }

    @Override
    public boolean isReady() {
        // Ready needs three things: the popup manager allows the show (or is absent), no no-ads
        // purchase, and status Cached. Example: with a Cached ad, a popup manager refusal still
        // returns false.
        boolean popupMgrStatus = mPopupMgr == null || mPopupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL);
        return  popupMgrStatus && !mNoAdsPurchased && mStatus == CrossPromotionStatus.Cached;
    }

    @Override
    public void noAdsPurchased(boolean aPurchased) {
        // Clearing the purchase tries caching again; setting it tells every listener that loading
        // failed, with a fixed message.
        mNoAdsPurchased = aPurchased;

        if (!mNoAdsPurchased) {
            handleCaching();
        }
        else {
            Log.v(TAG, "disabling due to noAds purchase");
            for (TTPCrossPromotionDelegate listener : mListeners)
                listener.onFailedLoading("No Ads purchased - disabling CrossPromotion service");
        }
    }

    @Override
    public void onConsentUpdate() {
        // Consent is forwarded before caching so that any request made here runs with the updated
        // consent.
        setConsent();
        handleCaching();
    }

    /**
     * The keys requested from remote config: the two SDK keys plus "disableAds".
     */
    private static final String[] mRemoteParameters = new String[]{CROSS_PROMOTION_CHARTBOOST_APP_ID, CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, "disableAds"};
    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));
    @Override
    public void onRemoteConfigReady(JSONObject aParamsObj) {
        Log.d(TAG, "onRemoteConfigReady: received=" + (aParamsObj != null));
        if (aParamsObj != null) {
            // The fallback !mEnabled leaves mEnabled unchanged when "disableAds" is absent.
            // Example: with mEnabled true and no key, optBoolean returns false and mEnabled stays
            // true; with "disableAds" true, mEnabled becomes false.
            mEnabled = !aParamsObj.optBoolean("disableAds", !mEnabled);
            String appId =  aParamsObj.optString(CROSS_PROMOTION_CHARTBOOST_APP_ID, null);
            String appSignature =  aParamsObj.optString(CROSS_PROMOTION_CHARTBOOST_APP_SIGNATURE, null);

            // If either key is present, both are replaced, so a key missing from the response
            // becomes null and disables the service. An app id of "disable" also disables it.
            if (appId != null || appSignature != null) {
                chartboostAppId = appId;
                chartboostAppSignature = appSignature;
                if (TextUtils.isEmpty(chartboostAppId) || TextUtils.isEmpty(chartboostAppSignature) || chartboostAppId.equals("disable"))
                    mEnabled = false;
            }
            if (!mEnabled)
                Log.v(TAG, "disabling due to remote configuration");
        }
        Log.v(TAG, "updateConfiguration:: appId=" + chartboostAppId + " appSignatureSet=" + !TextUtils.isEmpty(chartboostAppSignature));
        // Cleared even when no parameters arrived, so caching is no longer held back; the SDK
        // starts only if the service is still enabled.
        mWaitForRemote = false;

        if (mEnabled) {
            initChartboost();
        }
    }

    //#region CrossPromotion
    @Override
    public boolean show(String location) {
        // Returns true only when isReady passes and the SDK still holds the ad. Every other path
        // returns false and shows nothing.
        Log.d(TAG, "show: " + location);
        TTPBreadCrumbs.writeBreadCrumb("TTPCrossPromotionImpl::show location:" + location);
        mLocation = location;
        if (isReady()) {
            if (mPopupMgr!=null)
                mPopupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);

            // The SDK is checked again because mStatus can say Cached while the SDK has no ad. In
            // that case listeners get onShowFailed, the status resets to NotCached, and a new load
            // is attempted.
            if (Chartboost.hasInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION)) {
                logAnalytics("Cross Promotion Ad Impression");
                Chartboost.showInterstitial(CROSS_PROMOTION_CHARTBOOST_LOCATION);
            }
            else{
                Log.e(TAG, "show:: chartboost is not loaded yet");
                for (TTPCrossPromotionDelegate listener : mListeners) {
                    listener.onShowFailed("isLoaded returned false");
                }
                synchronized (this) {
                    mStatus = CrossPromotionStatus.NotCached;
                }
                handleCaching();
                return false;
            }

            // Status becomes Showing, so isReady returns false until a dismiss or load failure
            // resets it to NotCached.
            synchronized (this) {
                mStatus = CrossPromotionStatus.Showing;
            }

            // Every show that goes through ends with listeners receiving onFailedLoading("ad
            // spent").
            for (TTPCrossPromotionDelegate listener : mListeners) {
                listener.onFailedLoading("ad spent");
            }
        }
        else{
            Log.d(TAG, "show: chartboost is not ready");
            return false;
        }
        return true;

    }
    //#endregion
}
