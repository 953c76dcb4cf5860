/*
 * Loads, caches and shows the "moreApps" promotion stand. refreshPages queues a PagesRefreshTask
 * on a single-thread executor, and downloadPages holds the per-location logic. That logic fetches
 * the content JSON from the server (with an ETag) or from the cached content.json, downloads and
 * unzips the skin zip into a folder named by its MD5, and has the PromotionLocation load its ad
 * units. When onPromotionLoaded reports success, the skin is copied into the location folder,
 * content.json is written and the location joins loadedLocations. Connectivity, remote-config and
 * resume callbacks all trigger refreshes. showStand runs popup-manager, network, already-shown and
 * readiness checks in that order before posting ShowStandTask to the UI thread, and every failure
 * is reported to all listeners.
 */
package com.caltavia.ttplugins.promotion;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.ZipDecompress;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.promotion.unity.UnityMessengerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion page class handles downloading, caching of all promotion ad-units, as well as all of the promotion
 * page's logic.
 */
public class PromotionPageImpl extends AppLifeCycleOptionalListener implements Stand,
        StandHost, TTPConnectivityManager.Listener, RemoteConfig.Listener, Elephant.Listener {

    /**
     * Log tag for most messages in this class; a few skin and ad-unit messages use "PromotionPage"
     * instead.
     */
    private static final String TAG = "PromotionPageImpl";

    /**
     * ETag values from the latest content download, keyed by location name. They are kept in
     * memory until onPromotionLoaded succeeds for that location, and only then stored in
     * localStorage under "ETag-<location>".
     */
    public final HashMap etags;

    /**
     * Single thread, so refresh tasks from refreshPages and onConnectivityChanged run one at a
     * time, in submission order.
     */
    public final ExecutorService executor;
    public final TTPServiceManager.ServiceMap serviceMap;

    //services
    public final TTPAppLifeCycleMgr lifeCycleMgr;
    public final TTPHttpConnectorFactory httpFactory;
    public final TTPConnectivityManager connectivity;
    public final TTPLocalStorage localStorage;

    /**
     * Source of the current Activity, used for orientation, display metrics and as the host when
     * showStand opens the page.
     */
    public TTPAppInfo appInfo;

    /**
     * Ends in a slash, so a location name appended directly gives its folder, e.g.
     * "<cacheDir>/ttpsdk/promoPage/moreApps".
     */
    public final String promoDir;
    public final Analytics analytics;
    public final TTIDProvider idProvider;
    public final PopupMgr popupMgr;
    public final String store;
    public final String serverDomain;
    /**
     * Has its own executor, which onImpression uses, so impressions never queue behind page
     * downloads.
     */
    public final ImpressionSender impressionSender;
    public final LocationLoader locationLoader;
    /**
     * Epoch millis recorded by an "Impression" UI event and cleared by "Close"; 0 means no
     * impression is being timed.
     */
    public long impressionStartTime;

    /**
     * A web view, used to show the promotion page
     */
    public PromotionWebView webView;

    /**
     * The promotion page locations by name.
     */
    public final HashMap locations;
    /**
     * Names of locations whose skin and content.json were written. onPromotionLoaded adds them and
     * onPromotionLoadFailed removes them, each under this object's lock. isStandReady and
     * refreshPages read this set.
     */
    public final HashSet loadedLocations;
    /**
     * True while an enabled RemoteConfig has not yet answered. downloadPages does nothing until
     * onRemoteConfigReady clears it.
     */
    public boolean waitForRemote;
    /**
     * Cleared by remote config "disableAds"; when false, downloadPages returns without fetching.
     */
    public boolean enabled;

    /**
     * Notified in insertion order. The constructor adds the Unity messenger listener (when
     * present) before PopupEventForwarder.
     */
    public final ArrayList<Stand.Listener> listeners;
    public final TTPFileUtils fileUtils;

    /**
     * Set only by showStandFromAnotherActivity in this class. Once true, showStand reports
     * ALREADY_SHOWN.
     */
    public boolean alreadyShown;
    //=========================================
    // Constructor and initialization
    //=========================================

    /**
     * default constructor
     *
     * @param serviceMap - the service map used to look up the services this promotion page depends on
     * @param config  - config relating to this promotion page, holding the store name.
     */
    public PromotionPageImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {

        // Services are looked up once here. popupMgr, RemoteConfig, TTPUnityMessenger and Elephant
        // are null-checked in this class; appInfo, connectivity and the configuration are used
        // without a check.
        this.serviceMap = serviceMap;
        this.appInfo = serviceMap.getService(TTPAppInfo.class);

        this.lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);

        this.httpFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        this.localStorage = serviceMap.getService(TTPLocalStorage.class);
        this.analytics = serviceMap.getService(Analytics.class);
        TTPSessionMgr sessionMgr = serviceMap.getService(TTPSessionMgr.class);
        PrivacySettings privacysettings = serviceMap.getService(PrivacySettings.class);
        this.idProvider = serviceMap.getService(TTIDProvider.class);

        this.connectivity = serviceMap.getService(TTPConnectivityManager.class);
        this.popupMgr = serviceMap.getService(PopupMgr.class);

        // Store name goes into the content URL path; "google" is used when the config has no
        // "store" key.
        store = config.optString("store", "google");

        alreadyShown = false;

        //initialize variables
        this.appInfo = serviceMap.getService(TTPAppInfo.class);
        this.promoDir = appInfo.getCacheDir() + "/" + "ttpsdk/promoPage/";
        this.etags = new HashMap();

        // Impressions go through the shared HTTP factory, on the sender's own thread.
        impressionSender = new ImpressionSender(httpFactory);
        locationLoader = new LocationLoader(appInfo, serviceMap);

        executor = Executors.newSingleThreadExecutor();

        locations = new HashMap<>();
        loadedLocations = new HashSet<>();

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject configJSON = configuration.getConfiguration("promotion");

        // Prefixed unchanged to the request path in downloadPages, so it must carry whatever
        // scheme the connector expects.
        serverDomain = configJSON.optString("serverDomain", "gateway.ttpsdk.info");
        waitForRemote = false;
        enabled = true;

        listeners = new ArrayList<>();
        fileUtils = new TTPFileUtils();

        // From here on this object receives connectivity and app life-cycle callbacks, even though
        // construction is not yet complete.
        connectivity.addListener(this);
        ((TTPAppLifeCycleMgr) serviceMap.getService(TTPAppLifeCycleMgr.class)).register(this);

        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        // When remote config is active, downloads stay blocked until onRemoteConfigReady. Without
        // it, downloads can start on the first refresh.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            waitForRemote = true;
            remoteConfig.addListener(this);
        }

        // Seeds the only location name this class shows, so showStand and isLocationReady know it
        // before any download. downloadPages later replaces this entry with a newly parsed
        // PromotionLocation.
        locations.put("moreApps", new PromotionLocation(serviceMap, locationLoader, this));

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            // Added first, so Unity hears every stand event before the popup manager forwarder
            // does.
            this.addListener(new UnityMessengerListener(unityMessenger));
        }
        addListener(new PopupEventForwarder(this));

        Elephant elephant = serviceMap.getService(Elephant.class);
        if (elephant != null) {
            elephant.addListener(this);
        }
    }

    //=========================================
    // Public - Download operations
    //=========================================

    /**
     * Refreshes the content of all locations that are not loaded yet.
     */
    public final void refreshPages(boolean force) {

        // Recognize locations that won't be refreshed as they are already loaded.
        ArrayList locationsToCheck = new ArrayList();
        // Pending names are copied under the lock that guards loadedLocations, so the task works
        // on a fixed list. Loaded locations are left out of it.
        synchronized (this) {
            for (Object location : locations.keySet()) {
                if (!loadedLocations.contains(location)) {
                    locationsToCheck.add(location);
                }
            }
        }

        // Start the download task.
        PagesRefreshTask task;
        // force is handed to the task with the pending names; the task runs later on the executor
        // thread.
        task = new PagesRefreshTask(this, locationsToCheck, force);
        executor.submit(task);
    }

    //=========================================
    // Public - Stand impl
    //=========================================

    @Override
    public void addListener(Stand.Listener listener) {
        // Plain ArrayList add with no lock; listeners are iterated on other threads elsewhere in
        // this class.
        listeners.add(listener);
    }

    /**
     * True only when the location is known, its folder holds index.html, and every ad unit that
     * requires files has them. An unknown name returns false without logging.
     */
    public final boolean isLocationReady(String location) {
        PromotionLocation promotionLocation = (PromotionLocation) locations.get(location);

        if (promotionLocation == null) {
            return false;
        } else {
            String skinFolderPath = promotionLocation.promoDir + promotionLocation.location;

            if (!promotionLocation.fileUtils.isFileExist(skinFolderPath + "/index.html")) {
                Log.e("PromotionPage", "skin files are missing - promotion page for location " + promotionLocation.location + " does not verify.");
                return false;
            }

            // Iterates under the ad-unit list's own monitor, so code that locks the same list
            // cannot modify it during the walk.
            synchronized (promotionLocation.adUnits) {
                for (Object item : promotionLocation.adUnits) {
                    AdUnit adUnit = (AdUnit) item;
                    if (adUnit.requiresFiles && !adUnit.hasFiles()) {
                        Log.e("PromotionPage", "adUnit - " + adUnit.id + " files are missing - promotion page for location " + promotionLocation.location + " does not verify.");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean isStandReady() {
        // Checks only the loaded set. File presence is checked separately by isLocationReady,
        // which onResume calls.
        return loadedLocations.contains("moreApps");
    }

    @Override
    public boolean showStand(String placement) {
        Log.e(TAG, "PromotionPageImpl::show - " + "moreApps");
        // A veto is reported with POPUPS_MGR_DECLINED, which PopupEventForwarder ignores because
        // no request was registered yet.
        if (popupMgr != null && !popupMgr.shouldShow(TTPsourceType.TTP_STAND)) {
            for (Stand.Listener listener : listeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.POPUPS_MGR_DECLINED);
            }
            return false;
        }
        // Every failure after this point reaches PopupEventForwarder, which reports onShowFailed
        // for this request.
        if (popupMgr != null) popupMgr.onRequestShow(TTPsourceType.TTP_STAND);

        if (!connectivity.isConnectedToTheInternet()) {
            for (Stand.Listener listener : listeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.NETWORK_UNAVAILABLE);
            }
            return false;
        }

        // Checked after connectivity, so an offline second attempt reports NETWORK_UNAVAILABLE
        // rather than ALREADY_SHOWN.
        if (alreadyShown) {
            for (Stand.Listener listener : listeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.ALREADY_SHOWN);
            }
            return false;
        }

        Log.e(TAG, "PromotionPageImpl::isPromotionReady - " + "moreApps");

        // The promotion is ready when we are online and the location is loaded and known.
        boolean ready = false;
        if (connectivity.isConnectedToTheInternet()) {
            synchronized (this) {
                // Ready needs both a loaded mark and a known PromotionLocation; the lock keeps the
                // two reads consistent with writers.
                if (loadedLocations.contains("moreApps")) {
                    if (locations.get("moreApps") == null) {
                        Log.v(TAG, "unknown promotion type/location" + "moreApps");
                    } else {
                        ready = true;
                    }
                }
            }
        }

        if (!ready) {
            for (Stand.Listener listener : listeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.NOT_READY);
            }
            return false;
        } else {
            // Always opens "moreApps" on the app's current Activity, whatever placement was passed
            // in.
            this.showStandFromAnotherActivity(appInfo.getActivity(), "moreApps");
            return true;
        }
    }

    @Override
    public void showStandFromAnotherActivity(Activity hostActivity, String location) {

        // Unlike showStand, this path does no popup, network, loaded or already-shown checks; it
        // only requires a known location.
        Log.d(TAG, "showStandFromAnotherActivity::promotionType=" + location);
        PromotionLocation promotionLocation = null;

        promotionLocation = (PromotionLocation) locations.get(location);
        if (promotionLocation == null) {
            Log.e(TAG, "show failed, promotion type '" + location + "' is unknown");

            for (Stand.Listener listener : listeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.PROMOTION_PATH_UNKNOWN);
            }
            return;
        }
        // Points the web view at index.html inside the location folder that onPromotionLoaded
        // fills with the skin.
        final String indexFilePath = "file://" + promotionLocation.promoDir + promotionLocation.location + "/index.html";

        // A fresh web view per show, with a WebViewDelegate wrapped around this page.
        webView = new PromotionWebView(store, analytics);
        webView.setDelegate(new WebViewDelegate(this));
        // View work is posted to the host Activity's UI thread, and alreadyShown is set once the
        // task is posted, not after it displays.
        hostActivity.runOnUiThread(new ShowStandTask(this, location, indexFilePath, hostActivity, promotionLocation));
        alreadyShown = true;
    }

    @Override
    public void onInstalledAppsUpdated() {
        // Every known location is told, including ones not yet loaded.
        for (Object location : locations.values()) {
            ((PromotionLocation) location).onInstalledAppsUpdated();
        }
    }
    //=========================================
    // Internal - PromoLocation callbacks
    //=========================================

    @Override
    public void onPromotionLoadFailed(String promotionType) {

        // Dropping the loaded mark makes isStandReady false and lets the next refreshPages pick
        // the location up again.
        synchronized (this) {
            loadedLocations.remove(promotionType);
        }
        for (Stand.Listener listener : listeners) {
            listener.onFailLoading(promotionType);
        }
    }

    //=========================================
    // Private - Core functionality
    //=========================================

    /**
     * Downloads the promotion pages of the given locations, or falls back to their cached content on disk.
     * Locations that are already loaded are not downloaded again.
     */
    public static void downloadPages(PromotionPageImpl inst, ArrayList<String> locations, boolean needsRemoteCall) {

        // Nothing is fetched while remote config is pending or ads are disabled. Locations left
        // unloaded this way are retried by later refreshes.
        if (inst.waitForRemote || !inst.enabled) {

            Log.v(TAG, "downloadPromotionPages:: will not continue - " +
                    "mWaitForRemote = " + inst.waitForRemote + ", " +
                    "mEnabled = " + inst.enabled);

            return;
        }

        // Iterate through the promotion types, and download each promotion page separately.
        for (String location : new ArrayList<String>(locations))
        {
            // Skip locations that are already loaded.
            if (!inst.loadedLocations.contains(location)) {

                // Stays null when no remote call is made, which sends the code straight to the
                // cached content.json.
                String content = null;

                if (needsRemoteCall) {
                    String landscape = "landscape";
                    String portrait = "portrait";

                    String orientation;
                    // Orientation is read from the current Activity, so it must be non-null
                    // whenever a remote call is made.
                    if (inst.appInfo.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        orientation = "landscape";
                    else
                        orientation = "portrait";

                    int deviceWidth = 0;
                    int deviceHeight = 0;

                    int realMetricsWidth = 0;
                    int realMetricsHeight = 0;

                    DisplayMetrics metrics = new DisplayMetrics();
                    Display display = inst.appInfo.getActivity().getWindowManager().getDefaultDisplay();
                    display.getRealMetrics(metrics);
                    realMetricsWidth = metrics.widthPixels;
                    realMetricsHeight = metrics.heightPixels;

                    // Real pixels are converted to density-independent units. For example,
                    // 1080x2340 px at density 3.0 gives 360x780.
                    deviceWidth  = (int)(realMetricsWidth / metrics.density);
                    deviceHeight = (int)(realMetricsHeight / metrics.density);

                    // Portrait forces width to the shorter side and landscape forces it to the
                    // longer side. For example, 780x360 in portrait becomes 360x780, and in
                    // landscape stays 780x360.
                    if(orientation.equals(portrait)){
                        int tempWidth = deviceWidth;
                        deviceWidth = deviceWidth <deviceHeight?deviceWidth:deviceHeight;
                        deviceHeight = tempWidth >deviceHeight?tempWidth:deviceHeight;
                    }
                    else if(orientation.equals(landscape)){
                        int tempWidth = deviceWidth;
                        deviceWidth = deviceWidth >deviceHeight?deviceWidth:deviceHeight;
                        deviceHeight = tempWidth <deviceHeight?tempWidth:deviceHeight;
                    }
                    else{
                        Log.e(TAG,"orientation is not landscape or portrait, url will contain the current original width and height");
                    }

                    // One stored ETag per location; the If-None-Match header is sent only when one
                    // exists.
                    String etagKey = "ETag-" + location;

                    String etag = inst.localStorage.getString(etagKey);

                    HashMap headers = null;

                    if (etag != null) {
                        headers = new HashMap(1);
                        headers.put("If-None-Match", etag);
                    }

                    HttpConnector connection = inst.httpFactory.createHttpConnector();

                    // The request URL is domain + "/stand/remote-config/v1/<store>/<appId>" with
                    // orientation, dp size, plugin version and SDK level as query parameters. A
                    // null result falls back to the cached file below.
                    content = connection.startDownload(inst.serverDomain +
                            "/stand/remote-config/v1/" +
                            inst.store + "/" + inst.appInfo.getAppId() + "?" +
                            "orientation=" + orientation + "&" +
                            "deviceWidth=" + deviceWidth + "&" +
                            "deviceHeight=" + deviceHeight + "&" +
                            "ttPluginsVersion=" + TTPServiceManager.getTTPVersion() + "&" +
                            "osVersion=" + Build.VERSION.SDK_INT, headers);

                    // Held in memory only; onPromotionLoaded stores it once the location has fully
                    // loaded, so a failed load keeps the previous stored ETag.
                    String etagVal = connection.getHeader("ETag");

                    if(etagVal != null)
                        inst.etags.put(location, etagVal);
                }

                // The disk copy is the content.json written by the last successful
                // onPromotionLoaded.
                if (content == null) {
                    content = inst.fileUtils.getStringFromFile(inst.promoDir + location + "/content.json");
                }

                // If both of these fail, we will not render the current location
                if (content == null) {
                    Log.e(TAG, "promotion page for type - " + location +
                            " was not found remotely or locally - will not display for this location.");

                    for (Stand.Listener listener : inst.listeners) {
                        listener.onFailLoading(location);
                    }
                } else {
                    // The new location replaces any previous entry before parsing, so after a
                    // parse failure the map holds the unparsed object.
                    PromotionLocation loc = new PromotionLocation(inst.serviceMap, inst.locationLoader, inst);
                    inst.locations.put(location, loc);
                    try {
                        // A false result from fromJson is handled like malformed JSON: logged,
                        // reported, and the loop moves to the next location.
                        if (!loc.fromJson(new JSONObject(content))) {
                            throw new JSONException("fromJson failed");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse content.json for type - " + location +
                                ". will not display this location. " + "Exception - " + e.getMessage());

                        for (Stand.Listener listener : inst.listeners) {
                            listener.onFailLoading(location);
                        }

                        continue;
                    }

                    // Files are not touched while the page is on screen. The newly parsed location
                    // is still stored in the map.
                    if (inst.webView != null && inst.webView.isDisplayed()) {
                        Log.w(TAG, "promotion type - " + location + " - was asked to download but is already displayed on screen. will not download.");
                    } else {

                        loc.location = location;

                        // Skin folders are named by the MD5 of the skin URL, so each distinct URL
                        // gets one folder that later loads reuse.
                        String md5Value = TTPUtils.md5(loc.skinUrl);

                        Log.v("PromotionPage", "md5 value for skin url - " + loc.skinUrl + " is " + md5Value);

                        String skinFolderPath = loc.promoDir + "/skins/" + md5Value;

                        String skinUrl = loc.skinUrl;

                        // The zip's file name is the last URL segment, e.g. ".../bundle.zip" gives
                        // "bundle.zip"; a URL with no slash gives the whole string (index -1 + 1 =
                        // 0).
                        int index = skinUrl.lastIndexOf('/');
                        String downloadedFileName = skinUrl.substring(index + 1);

                        String downloadedFilePath = skinFolderPath + "/" + downloadedFileName;

                        boolean skinInDisk = false;
                        // There are three cases. A missing folder is created and downloaded. A
                        // folder with index.html is reused. A folder without index.html is
                        // downloaded again.
                        if (!loc.fileUtils.isFileExist(skinFolderPath)) {
                            // skin wasn't downloaded to disk
                            loc.fileUtils.makeDir(skinFolderPath);
                        } else if (loc.fileUtils.isFileExist(skinFolderPath + "/index.html")) {
                            // the skin we are trying to use is already on disk, nothing to do.
                            skinInDisk = true;
                        }

                        if (!skinInDisk) {
                            // download the skin, also when it is on disk but with no index.html.
                            HttpConnector connection = loc.httpFactory.createHttpConnector();
                            // The connector saves the file into the skin folder, and the unzip
                            // below expects it at downloadedFilePath.
                            boolean downloadResult = connection.startDownload(skinUrl, skinFolderPath);

                            if (!downloadResult) {
                                Log.e("PromotionPage", "failed to download skin url");

                                // Failures go through onPromotionLoadFailed, which also drops any
                                // loaded mark and tells listeners.
                                loc.host.onPromotionLoadFailed(loc.location);

                                continue;
                            }

                            ZipDecompress decompressor = new ZipDecompress(downloadedFilePath, skinFolderPath);
                            if (!decompressor.unzip()) {
                                Log.e("PromotionPage", "failed to unzip skin's bundle");

                                loc.host.onPromotionLoadFailed(loc.location);

                                continue;
                            }
                        }

                        // A location with no ad units counts as a failed load; otherwise loading
                        // continues in the location with the ad units it parsed.
                        if (loc.adUnits.isEmpty()) {
                            loc.host.onPromotionLoadFailed(loc.location);
                        } else {

                            loc.loadAdUnits(location, false, null);
                        }
                    }
                }
            } else {
                // An already-loaded location is not fetched again; listeners just get onLoaded so
                // a caller waiting on this refresh gets an answer.
                for (Stand.Listener listener : inst.listeners) {
                    listener.onLoaded();
                }
            }
        }
    }

    //=========================================
    // TTPConnectivityManager callbacks
    //=========================================

    /**
     * In case no internet connection exists, inform all location listeners that they have failed loading.
     * If a connection exists, we wish to only refresh the promotion pages that are not loaded.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // A reconnect queues a ConnectivityRefreshTask on the same executor, behind any refresh
        // already pending.
        if (isConnected) {
            // Try to refresh any page which is not loaded.
            executor.submit(new ConnectivityRefreshTask(this));
        } else {
            // Inform all location listeners that the promotion pages failed loading.
            synchronized (this) {
                // Listeners are told of a failure for each loaded location, but loadedLocations is
                // kept. When the network returns, nothing is re-downloaded, and showStand still
                // checks connectivity separately.
                for (Object location : loadedLocations) {
                    for (Stand.Listener listener : listeners) {
                        listener.onFailLoading((String) location);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemoteConfigReady(JSONObject json) {

        if (json != null) {
            // The default is the current state, so a missing "disableAds" key changes nothing. For
            // example, with enabled=true, a missing key yields true and "disableAds": true yields
            // false.
            this.enabled = !json.optBoolean("disableAds", !this.enabled);
            if (!this.enabled) {
                Log.v(TAG, "disabling due to remote configuration");
            }
        }

        // Cleared even for a null json, then a forced refresh runs the downloads that were
        // blocked.
        waitForRemote = false;
        refreshPages(true);
    }

    //=========================================
    // App life cycle callbacks
    //=========================================
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {

        Log.e(TAG, "PromotionPageImpl::onResume");

        // Verify that the promotion page is still there. if it is not, we have to inform everybody that
        // we can't use it anymore and then trigger re-download.
        HashSet allLoadedLocations;

        synchronized (this) {
            // A copy taken under the lock, because onPromotionLoadFailed inside the loop removes
            // entries from the live set.
            allLoadedLocations = new HashSet<String>(loadedLocations);
        }

        for (Object loc : allLoadedLocations) {
            String location = (String) loc;

            PromotionLocation promotionLocation;

            // A failed file check only notifies listeners. The isReady check below still decides
            // whether the location is removed or reported as loaded.
            boolean isReady = isLocationReady(location);

            if (!isReady) {
                Log.e(TAG, "PromotionPageImpl::onResume promotion appears ready - " +
                        location + " although resources for this location are missing. " +
                        "failing location.");

                for (Stand.Listener listener : listeners) {
                    listener.onFailLoading(location);
                }

            }

            promotionLocation = (PromotionLocation) locations.get(location);

            boolean inCacheAndReady = false;

            if (promotionLocation != null) {
                inCacheAndReady = promotionLocation.isReady();
            }

            // A location that is missing or not ready is unloaded through onPromotionLoadFailed; a
            // ready one re-signals onLoaded to every listener.
            if (!inCacheAndReady) {
                onPromotionLoadFailed(location);
            } else {
                for (Stand.Listener listener : listeners) {
                    listener.onLoaded();
                }
            }
        }

        // A remote call is forced only on a new session.
        refreshPages(TTPSessionMgr.isNewSession(sessionState));
    }

    //=========================================
    // PromotionPage's WebView callbacks
    //=========================================

    /**
     * Sends an impression for the given url in the background.
     */
    @Override
    public void onImpression(String url) {

        Log.d("ImpressionSender", "ImpressionSender::sendImpression url: " + url);
        // The impression is queued on the sender's executor, so this callback returns at once.
        impressionSender.executor.execute(new ImpressionTask(impressionSender, url));

    }

    /**
     * Called when the user clicks an ad unit on the promotion page.
     */
    @Override
    public void onClick(String adUnitId) {

        // Only a "Click" UI event is logged; the ad unit id is not part of it.
        sendUiInteractionEvent("Click");
    }

    /**
     * Logs a "uiInteraction" analytics event for the "moreApps" popup. An "Impression" starts the
     * timer, and a "Close" adds eventDuration in whole seconds. For example, with a start at
     * 10,000 ms and a close at 25,500 ms, the duration is 15. A close with no prior impression
     * adds 0.
     */
    public final void sendUiInteractionEvent(String action) {

        Log.d(TAG, "sendUiInteractionEvent: " + action);


        JSONObject addedEvent = new JSONObject();
        try {
            addedEvent.put("UIAction", action);
            addedEvent.put("UILocation", "moreApps");
            addedEvent.put("UIName", "promotionPage");
            addedEvent.put("UIType", "Popup");

            if (action.equals("Impression")) {
                impressionStartTime = new DateTime().getMillis();
            } else if (action.equals("Close")) {
                long current = impressionStartTime;
                impressionStartTime = 0;
                addedEvent.put("eventDuration", current == 0 ? 0 : (new DateTime().getMillis()
                        - current) / 1000);

            }
        } catch (JSONException e) {
            // A JSON error keeps the fields already added, and the event is still logged.
            e.printStackTrace();
        }

        Log.d(TAG, "sendUiInteractionEvent: " + action + " addedEvent=" + addedEvent);
        if (analytics != null) {
            analytics.logEvent(1L, "uiInteraction", addedEvent,
                    false, true);
        }
    }

    @Override
    public void onPromotionLoaded(String promotionType) {
        Log.e(TAG, "PromotionPageImpl::onLocationLoaded - " + promotionType);

        PromotionLocation loc = (PromotionLocation) locations.get(promotionType);

        if (loc == null) {
            Log.e(TAG, "internal error - recieved onLocationLoaded for promotion page that is not in promotion page locations - " + promotionType);

            for (Stand.Listener listener : listeners) {
                listener.onFailLoading(promotionType);
            }
        } else {
            // While the stand is on screen the load is ignored, so the location stays out of the
            // loaded set until a later load.
            if (webView != null && webView.isDisplayed() && alreadyShown) {

                Log.v(TAG, "location already displayed. will not take any actions - " + promotionType);

                // The location is currently displayed on screen, so we just ignore.
                return;
            }

            // The serialized ad units become the location's content.json, which downloadPages
            // parses again when no remote content arrives.
            JSONObject adUnitsJSON = loc.toJson();

            if (adUnitsJSON == null) {
                Log.e(TAG, "failed to create json object for location - " + promotionType);

                for (Stand.Listener listener : listeners) {
                    listener.onFailLoading(promotionType);
                }
            } else {
                String adUnitsString = adUnitsJSON.toString();
                if (adUnitsString == null) {
                    Log.e(TAG, "failed to create json string for location - " + promotionType);

                    for (Stand.Listener listener : listeners) {
                        listener.onFailLoading(promotionType);
                    }
                } else {
                    PromotionLocation promotionLocation = (PromotionLocation) locations.get(promotionType);

                    boolean success = false;
                    if (promotionLocation != null) {

                        // A marker file named by the skin's MD5 in the location folder records
                        // which skin was copied there; if it exists, no copy is made.
                        String desiredSkinFolderName = TTPUtils.md5(promotionLocation.skinUrl);
                        boolean isDesiredSkinInDisk = fileUtils.isFileExist(promoDir + promotionType + "/" + desiredSkinFolderName);

                        if (isDesiredSkinInDisk) {
                            // desired skin is already in the disk of this location - nothing to do.
                            success = true;
                            Log.v(TAG, "most current skin already exists in disk. will not download or change.");
                        } else {
                            // desired skin is not present - create it.
                            fileUtils.clearDir(promoDir + promotionType);

                            success = fileUtils.copyDirContent(promoDir + "skins/" + desiredSkinFolderName, promoDir + promotionType);
                            if (!success) {
                                Log.e(TAG, "failed to copy skin from skin folder to location folder.");
                            } else {
                                fileUtils.saveStringToFile(promoDir + promotionType + "/" + desiredSkinFolderName, "");
                            }
                        }

                    } else {
                        Log.v(TAG, "unknown promotion type/location" + promotionType);
                    }

                    if (!success) {
                        Log.e(TAG, "failed to create location folder with skin - " + promotionType);

                        for (Stand.Listener listener : listeners) {
                            listener.onFailLoading(promotionType);
                        }
                    } else if (!fileUtils.saveStringToFile(promoDir + promotionType + "/content.json", adUnitsString)) {
                        Log.e(TAG, "failed to create content.json for location - " + promotionType);

                        for (Stand.Listener listener : listeners) {
                            listener.onFailLoading(promotionType);
                        }
                    } else {

                        synchronized (this) {
                            // This is the only place a location becomes loaded, and it is done
                            // under the same lock that readers use.
                            loadedLocations.add(promotionType);
                        }

                        // Listeners hear onLoaded only while online, though the location is marked
                        // loaded either way.
                        if (connectivity.isConnectedToTheInternet()) {
                            for (Stand.Listener listener : listeners) {
                                listener.onLoaded();
                            }
                        }

                        String etag = (String) etags.get(promotionType);

                        // Stored only when non-empty, then removed from the in-memory map so it is
                        // saved once.
                        if (etag != null && !etag.isEmpty() && localStorage != null) {
                            localStorage.setString("ETag-" + promotionType, etag);
                            etags.remove(promotionType);

                        }
                    }
                }
            }
        }
    }
}
