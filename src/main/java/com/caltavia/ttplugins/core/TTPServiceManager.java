/*
 * Starts a plugin runtime for a Unity game on Android and serves as its service registry. setup
 * builds the core objects (configuration, storage, session, lifecycle, connectivity, revenue and
 * event helpers) and registers each in a ServiceMap keyed by class. It then loads optional modules
 * by class name through reflection, handing each the same map and the global config so it can look
 * up whatever was registered before it. At the end it logs an initialization analytics event,
 * notifies setup listeners on separate threads and replays a resume to the lifecycle manager; the
 * getters afterwards only read the map and return null for modules that were not present. setup
 * must run before any other instance method, because the map, the listener list, the configuration
 * and the rate-us object are created only there.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.caltavia.ttplugins.core.clikinfo.ClikInfoUnityBridge;
import com.caltavia.ttplugins.core.clikinfo.ClikOffer;
import com.caltavia.ttplugins.core.clikinfo.TTPClikInfoService;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.common.testmode.TTPConfigurationTestMode;
import com.caltavia.ttplugins.core.cpe.TTPCpeEventManager;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Facebook;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.NativeCampaign;
import com.caltavia.ttplugins.core.interfaces.OpenAds;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.PushNotifications;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.rateus.TTPRateUs;
import com.caltavia.ttplugins.core.revenueTracker.TTPRevenueTracker;
import com.caltavia.ttplugins.core.stopwatch.Stopwatch;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class TTPServiceManager implements TTPService{

	private static final String TAG = TTPServiceManager.class.getSimpleName();
	// Sent under TT_VERSION_KEY in the ttplugins_initialized event and returned by getTTPVersion.
	private static final String TT_VERSION_VAL = "6.3.1.0";
	public static final String TT_VERSION_KEY = "ttPluginsVersion";

	// Global section of the configuration. setup replaces a missing section with an empty object
	// and adds a default store, so after setup it is never null; it is the JSONObject passed to
	// every reflected module constructor.
	private JSONObject mConfig;
	private ServiceMap mServiceMap;
	// Created fresh in setup and walked only once, by notifyFinishedSetup near the end of setup; a
	// listener added after that point is never called.
	private List<TTPSetupListener> mSetupListeners;
	private TTPConfiguration mTtpConfiguration;
	private TTPRateUs mTTPRateUs;

	// Fully qualified names of the optional modules that getInstanceForClassName loads at runtime.
	// A name whose class is not in the build yields null and its service is left out of the map.
	// Each class that is found must declare a constructor taking (ServiceMap, JSONObject).
	private class ClassPaths{
		static final String CRASH_TOOL = "com.caltavia.ttplugins.crashtool.TTPCrashToolImpl";
		static final String ANALYTICS = "com.caltavia.ttplugins.analytics.TTPAnalytics";
		static final String PUSH_NOTIFICATIONS = "com.caltavia.ttplugins.pushnotifications.TTPPushNotificationsImpl";
		static final String PRIVACY_SETTINGS = "com.caltavia.ttplugins.privacysettings.TTPPrivacySettings";
		static final String REMOTE_CONFIG = "com.caltavia.ttplugins.remoteconfig.TTPRemoteConfig";
		static final String ECPM_SERVICE = "com.caltavia.ttplugins.ecpm.TTPEcpmService";
		static final String AD_MANAGER = "com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl";
		static final String ADJUST = "com.caltavia.ttplugins.adjust.TTPAdjustImpl";
		static final String BILLING = "com.caltavia.ttplugins.billing.TTPBilling";
		static final String APPSFLYER = "com.caltavia.ttplugins.appsflyer.TTPAppsFlyerImpl";
		static final String ELEPHANT = "com.caltavia.ttplugins.elephant.TTPElephantImpl";
		static final String POPUP_MGR = "com.caltavia.ttplugins.popupmgr.TTPPopupsMgrImpl";

		static final String REWARDED_ADS = "com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl";
		static final String BANNERS = "com.caltavia.ttplugins.banners.TTPBannerImpl";
		static final String INTERSTITIALS = "com.caltavia.ttplugins.interstitials.TTPInterstitialImpl";
		static final String OPEN_ADS = "com.caltavia.ttplugins.openads.TTPOpenAdsImpl";

		static final String UNITY_MESSENGER = "com.caltavia.ttplugins.unity.TTPUnityMessengerImpl";
		static final String PROMOTION = "com.caltavia.ttplugins.promotion.PromotionPageImpl";
		static final String CROSS_PROMOTION = "com.caltavia.ttplugins.crosspromotion.TTPCrossPromotionImpl";
		static final String NATIVE_CAMPAIGN = "com.caltavia.ttplugins.nativecampaign.NativeCampaignImpl";
		static final String CROSS_DEVICE_PERSISTENCY = "com.caltavia.ttplugins.crossdevicepersistency.TTPCrossDevicePersistencyImpl";
		static final String GOOGLE_PLAY_GAMES = "com.caltavia.ttplugins.gpg.TTPGoogleSignInService";
		static final String AD_PROVIDER = "com.caltavia.ttplugins.adproviders.TTPAdProviderImpl";
		static final String FACEBOOK = "com.caltavia.ttplugins.facebook.TTPFacebookImpl";
		static final String SOCIAL = "com.caltavia.ttplugins.social.TTPSocial";
	}

	@Override
	public String getServiceVersion(){
		// Reports a literal separate from TT_VERSION_VAL, and TTPUtils.parseServiceVersion handles
		// its format; getPackageInfo prints it for this manager because the manager is registered
		// in the map and is itself a TTPService.
		return TTPUtils.parseServiceVersion("6.3.1.0.2");
	}

	public static String getTTPVersion(){
		return TT_VERSION_VAL;
	}

	// Order matters throughout. The messenger is resolved first because TTPUnityCoreDelegate,
	// TTPOnDemandResources and the lifecycle callbacks take it in their constructors.
	// mTtpConfiguration must exist before getConfiguration is called. Core services go into the
	// map before setupExternalServices, so reflected modules can find them while they are being
	// constructed.
	public void setup(final Activity activity, boolean testMode) {
		TTPBreadCrumbs.writeBreadCrumb("TTPInit");
		String debugStr = "setup::";
		final long startTimeMillis = System.currentTimeMillis();
		TTPUtils.initAdvertisingId(activity);
		// Receives the application context, which lives as long as the process rather than as long
		// as this activity.
		TTPErrorCenter.Companion.sharedInstance().setContext(activity.getApplicationContext());
		mSetupListeners = new ArrayList<>();
		mServiceMap = new ServiceMap();

		//Unity
		TTPUnityMessenger messenger = getInstanceForClassName(ClassPaths.UNITY_MESSENGER);
		// A missing messenger is only logged: setup goes on and passes the null to every consumer
		// listed above.
		if (messenger != null)
			mServiceMap.put(TTPUnityMessenger.class, messenger);
		else
			Log.e(TAG, debugStr + "TTPlugins missed TTPUnityMessenger implementation");

		//App Info
		TTPAppInfo appInfo = new TTPAppInfo(activity);
		Log.i(TAG, debugStr + "Build ID - " + appInfo.getTTPBuildId() + " , Unity version - " + appInfo.getTTPUnityVersion());

		//Create our stopwatch instance for general timers
		Stopwatch.Companion.getStopwatchInstance().start("TTPSetup");

		// track important startup times
		// TT Plugins Setup to first rewarded video show
		Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstRv");
		// TT Plugins Setup to first interstitial show
		Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstInter");

		// Test mode swaps in TTPConfigurationTestMode. Both classes take the same app info, and
		// every later getConfiguration call goes through mTtpConfiguration, so this choice affects
		// each configuration section read below and by the modules.
		if(testMode){
			Log.w(TAG, debugStr + "WARNING: TTPlugins are set to TEST MODE. Local configurations may not apply.");
			mTtpConfiguration = new TTPConfigurationTestMode(appInfo);
		}else{
			mTtpConfiguration = new TTPConfiguration(appInfo);
		}
		//global config
		mConfig = getConfiguration("global");
		if (mConfig == null) {
			mConfig = new JSONObject();
			Log.w(TAG, debugStr + "global config missing! TT Plugins will get default values for missing params.");
		}

		// The default store is written only when the key is absent, so a configured value is kept.
		// JSONObject.put throws only for a null name or a non-finite number, and neither can occur
		// here, so the exception is ignored.
		if (!mConfig.has("store")){
			try{
				mConfig.put("store", "google");
			}catch (JSONException ignored){}
		}

		// HTTPS stays on unless workWithHttps is explicitly false, and strict mode stays off
		// unless strictMode is true. The https flag is used only by TTPHttpConnectorFactory below.
		boolean https = mConfig.optBoolean("workWithHttps", true);
		boolean strictMode = mConfig.optBoolean("strictMode", false);
		// Both policies only log violations and never crash. The thread policy covers every check,
		// but only on the thread that runs setup. The VM policy checks just leaked SQLite and
		// closable objects.
		if(strictMode){
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll()
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects()
					.penaltyLog()
					.build());
		}

		// Yields null when the section is absent; the next statement handles that case.
		JSONObject ttPluginConfig = getConfiguration("additionalConfig");
		// Debug logging is off unless additionalConfig sets debug to true (none: off).
		boolean shouldLog = ttPluginConfig != null && ttPluginConfig.optBoolean("debug", false);
		TTPUtils.setAppIsDebugMode(shouldLog);

		// Init TTPSessionMgr
		//must load the cached properties before managers that rely on them.
		TTPLocalStorage ttpLocalStorage = new TTPLocalStorage(appInfo.getActivity());
		TTPHttpConnectorFactory httpConnectorFactory = new TTPHttpConnectorFactory(https);

		TTPStartup startup = new TTPStartup();

		// Reads the global config and the storage created just above, which must already hold its
		// cached properties.
		TTPSessionMgr sessionMgr = new TTPSessionMgr(mConfig, ttpLocalStorage);
		//Init Unity Bridge
		TTPUnityCoreDelegate unityCoreDelegate = new TTPUnityCoreDelegate(messenger);

		// The manager registers itself, so a module can look it up in its constructor, for example
		// to call addSetupListener before setup reaches notifyFinishedSetup.
		mServiceMap.put(TTPConfiguration.class, mTtpConfiguration);
		mServiceMap.put(TTPServiceManager.class, this);
		mServiceMap.put(TTPStartup.class, startup);

		// info
		mServiceMap.put(TTPAppInfo.class, appInfo);
		//local storage for reading / writing preferences etc.
		mServiceMap.put(TTPLocalStorage.class, ttpLocalStorage);

		//Lifecycle Manager
		TTPAppLifeCycleMgr appLifeCycleMgr = new TTPAppLifeCycleMgr(sessionMgr);
		// Registering the core delegate lets lifecycle events, including the resume replayed at
		// the end of setup, reach the Unity side.
		appLifeCycleMgr.register(unityCoreDelegate);

		// The callbacks are registered on the Application, so they receive events for every
		// activity of the app, not only the one passed in.
		setActivityCallbacks(activity, appLifeCycleMgr, messenger);

		mServiceMap.put(TTPAppLifeCycleMgr.class, appLifeCycleMgr);
		mServiceMap.put(TTPSessionMgr.class, sessionMgr);
		mServiceMap.put(TTPHttpConnectorFactory.class, httpConnectorFactory);
		// From here on, services receive the live map itself. In its constructor a service can see
		// only the entries put above it; a key added later in setup is still null at that moment.
		mServiceMap.put(TTPGameTimeManager.class, new TTPGameTimeManager(mServiceMap));
		mServiceMap.put(TTPFileUtils.class, new TTPFileUtils());
		mServiceMap.put(TTPOnDemandResources.class, new TTPOnDemandResources(appInfo.getActivity(), messenger));
		mServiceMap.put(TTPUnityCoreDelegate.class, unityCoreDelegate);
		mServiceMap.put(TTPConnectivityManager.class, new TTPConnectivityManager(appInfo.getActivity(), mServiceMap));
		mServiceMap.put(GeoService.class, new TTPGeoService(mServiceMap));
		mServiceMap.put(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
		mServiceMap.put(CpeEventManager.class, new TTPCpeEventManager(mServiceMap));
		mServiceMap.put(TTPAttribution.class, new TTPAttribution(mServiceMap, mTtpConfiguration));
		mServiceMap.put(TTPIHealthEventsManager.class, new TTPHealthEventsManager(mServiceMap, mTtpConfiguration));
		// One object fills two keys, so getClikInfoService and a ClikOffer lookup return the same
		// instance.
		TTPClikInfoService clikInfoService = new TTPClikInfoService(mServiceMap);
		mServiceMap.put(ClikInfoUnityBridge.class, clikInfoService);
		mServiceMap.put(ClikOffer.class, clikInfoService);

		// Runs after every core service is registered and before any reflected module is created,
		// so the modules can already write events.
		TTPEventsFileHandler.getInstance().init(mServiceMap);

		mTTPRateUs = new TTPRateUs(appInfo);

		// Reflected modules load only after every core service is registered.
		setupExternalServices();

		// Null when the analytics class was absent, and in that case no init event or user
		// property is sent.
		Analytics analytics = getAnalytics();
		if (analytics != null){
			long endTime = System.currentTimeMillis();
			try {
				JSONObject details = new JSONObject();
				// Milliseconds from the start of setup until all modules are loaded; for example,
				// a start of 10000 and an end of 10850 give 850.
				details.put("time_from_setup", endTime - startTimeMillis);
				details.put("appVersion", appInfo.getAppVer() != null ? appInfo.getAppVer() : "N/A");
				details.put(TT_VERSION_KEY, getTTPVersion());
				details.put("ttpSessionId", sessionMgr.getSessionId());
				details.put("progress_id", TTPUtils.getTTClientId(ttpLocalStorage));
				details.put("buildId", appInfo.getTTPBuildId());
				// getActivity reads the TTPAppInfo registered above, so it already works at this
				// point.
				details.put("deviceRamSizeInGB", getTotalDeviceRamInGB(getActivity()));
				analytics.logEvent(3L, "ttplugins_initialized", details, false, true);
				// add the clientID as UA
				Map<String, String> userAttributes = new HashMap<>();
				userAttributes.put("progress_id", TTPUtils.getTTClientId(ttpLocalStorage));
				analytics.setUserProperties(userAttributes);
			} catch (JSONException e) {
				Log.e(TAG, "failed to create ttplugins_initialized event. exception -" + e.toString());
			}
		}

		TTPBreadCrumbs.writeBreadCrumb("TTPInitFinished");
		// Listeners run only after every service is registered, so they see the complete map. Each
		// runs on its own new thread, off the calling thread and in no fixed order.
		notifyFinishedSetup();
		startup.serviceManagerInitiated();
		// The game's activity is already resumed when setup runs: the app's start goes to the listeners now.
		appLifeCycleMgr.onResume();
	}

	// Converts total RAM in bytes to whole decimal gigabytes by rounding: 3,800,000,000 bytes
	// gives 3.8 and returns 4, while 5,400,000,000 gives 5.4 and returns 5.
	private int getTotalDeviceRamInGB(Context context){
		ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		return (int)Math.round(((double) memInfo.totalMem) / 1000000000.0);
	}

	private void setActivityCallbacks(Activity act, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger messenger){
		Log.d(TAG, "setActivityCallbacks::");
		Application application = act.getApplication();
		application.registerActivityLifecycleCallbacks(new TTPActivityLifecycleCallbacks(act, appLifeCycleMgr, messenger));
	}

	// The list is created in setup, so this must be called after setup has started. A listener
	// added after notifyFinishedSetup has run is stored but never called.
	public void addSetupListener(TTPSetupListener listener) {
		mSetupListeners.add(listener);
	}

	// Each module is built with the map as filled so far, so the order below decides what a
	// constructor can see. For example, the ads manager and ad provider exist before banners,
	// rewarded ads, interstitials and open ads are created. Keys of absent modules stay unset.
	private void setupExternalServices(){
		//Crash Tool
		CrashTool crashTool = getInstanceForClassName(ClassPaths.CRASH_TOOL);
		if (crashTool != null) {
			mServiceMap.put(CrashTool.class, crashTool);
		}

		//Analytics
		Analytics analytics = getInstanceForClassName(ClassPaths.ANALYTICS);
		// The same analytics object also answers RemoteFetcher lookups.
		if (analytics != null) {
			mServiceMap.put(Analytics.class, analytics);
			mServiceMap.put(RemoteFetcher.class, analytics);
		}

		//Push notifications
		PushNotifications pushService = getInstanceForClassName(ClassPaths.PUSH_NOTIFICATIONS);
		if (pushService != null) {
			mServiceMap.put(PushNotifications.class, pushService);
			// Passes the extras of the intent that launched the activity, so the module sees them
			// at startup; getExtras may return null when the intent carried none.
			TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
			if (appInfo != null)
				pushService.processOnStart(appInfo.getActivity().getIntent().getExtras());
		}

		//Privacy settings
		PrivacySettings privacySettings = getInstanceForClassName(ClassPaths.PRIVACY_SETTINGS);
		if (privacySettings != null) {
			mServiceMap.put(PrivacySettings.class, privacySettings);
			// The privacy module also answers TTIDProvider lookups.
			mServiceMap.put(TTIDProvider.class, privacySettings);
		}

		//Remote Config
		RemoteConfig remoteConfig = getInstanceForClassName(ClassPaths.REMOTE_CONFIG);
		if (remoteConfig != null) {
			mServiceMap.put(RemoteConfig.class, remoteConfig);
		}else{
			TTPUnityCoreDelegate coreDelegate = mServiceMap.getService(TTPUnityCoreDelegate.class);
			if(coreDelegate != null){
				coreDelegate.onRemoteConfigUpdate(null);	//if Remote Config wasn't found, send init message to Unity
			}
		}

		//ECPM
		ECPMService ecpmService = getInstanceForClassName(ClassPaths.ECPM_SERVICE);
		if (ecpmService != null) {
			mServiceMap.put(ECPMService.class, ecpmService);
		}

		//Ad Manager
		TTPAdsManager adsManager = getInstanceForClassName(ClassPaths.AD_MANAGER);
		if (adsManager != null) {
			mServiceMap.put(TTPAdsManager.class, adsManager);
		}
		
		//Adjust
		Adjust adjust = getInstanceForClassName(ClassPaths.ADJUST);
		// When the ClassPaths.ADJUST module loads, it fills the AppsFlyer key as well, so
		// getAppsFlyer returns that object and the APPSFLYER class is never loaded. The other
		// class is tried only when the first is absent.
		if (adjust != null) {
			mServiceMap.put(Adjust.class, adjust);
			mServiceMap.put(AppsFlyer.class, adjust);
		}else{
			//Otherwise fall back to AppsFlyer
			AppsFlyer appsFlyer = getInstanceForClassName(ClassPaths.APPSFLYER);
			if (appsFlyer != null) {
				mServiceMap.put(AppsFlyer.class, appsFlyer);
			}
		}

		//Billing
		Billing billing = getInstanceForClassName(ClassPaths.BILLING);
		if (billing != null) {
			mServiceMap.put(Billing.class, billing);
		}
		
		//PopUP Mgr
		PopupMgr popupMgr = getInstanceForClassName(ClassPaths.POPUP_MGR);
		if (popupMgr != null) {
			mServiceMap.put(PopupMgr.class, popupMgr);
		}

		//Elephant
		Elephant elephant = getInstanceForClassName(ClassPaths.ELEPHANT);
		if (elephant != null) {
			mServiceMap.put(Elephant.class, elephant);
		}

		// Ad Provider
		TTPAdProvider adProvider = getInstanceForClassName(ClassPaths.AD_PROVIDER);
		if (adProvider != null){
			mServiceMap.put(TTPAdProvider.class, adProvider);
		}

		//Banners
		Banners banners = getInstanceForClassName(ClassPaths.BANNERS);
		if (banners != null) {
			// One object fills two keys; getBanners returns it through the BannersUnityBridge key.
			mServiceMap.put(BannersUnityBridge.class, banners);
			mServiceMap.put(Banners.class, banners);
		}

		//Rewarded Ads service
		RewardedAds rvService = getInstanceForClassName(ClassPaths.REWARDED_ADS);
		if (rvService != null) {
			mServiceMap.put(RewardedAds.class, rvService);
			// The rewarded service is also the listener for interstitial backfill.
			mServiceMap.put(TTPInterBackfillAdListener.class, rvService);
		}

		//Interstitials
		Interstitials interstitials = getInstanceForClassName(ClassPaths.INTERSTITIALS);
		if (interstitials!= null) {
			mServiceMap.put(Interstitials.class, interstitials);
		}

		// set interstitial service
		if(interstitials != null && rvService != null){
			rvService.setInterstitialService(interstitials);
		}

		// OpenApp Ads
		OpenAds openAds = getInstanceForClassName(ClassPaths.OPEN_ADS);
		if (openAds != null) {
			mServiceMap.put(OpenAds.class, openAds);
		}

		//Promotion
		Stand promotion = getInstanceForClassName(ClassPaths.PROMOTION);
		if (promotion != null) {
			mServiceMap.put(Stand.class, promotion);
		}

		//CrossPromotion
		CrossPromotion crossPromotion = getInstanceForClassName(ClassPaths.CROSS_PROMOTION);
		if (crossPromotion != null) {
			mServiceMap.put(CrossPromotion.class, crossPromotion);
		}

		//NativeCampaign
		NativeCampaign nativeCampaign = getInstanceForClassName(ClassPaths.NATIVE_CAMPAIGN);
		if (nativeCampaign != null) {
			mServiceMap.put(NativeCampaign.class, nativeCampaign);
		}

		//Google Play Games
		GooglePlayGames googlePlayGames = getInstanceForClassName(ClassPaths.GOOGLE_PLAY_GAMES);
		if (googlePlayGames != null) {
			mServiceMap.put(GooglePlayGames.class, googlePlayGames);
		}

		Social social = getInstanceForClassName(ClassPaths.SOCIAL);
		if (social != null) {
			mServiceMap.put(Social.class, social);
		}

		CrossDevicePersistency cdp = getInstanceForClassName(ClassPaths.CROSS_DEVICE_PERSISTENCY);
		if (cdp != null) {
			mServiceMap.put(CrossDevicePersistency.class, cdp);
		}

		Facebook facebook = getInstanceForClassName(ClassPaths.FACEBOOK);
		if (facebook != null) {
			mServiceMap.put(Facebook.class, facebook);
		}
	}

	private void notifyFinishedSetup() {
		for (final TTPSetupListener listener : mSetupListeners){
			new Thread(new Runnable() {
				@Override
				public void run() {
					listener.onSetupComplete(mServiceMap);
				}
			}).start();
		}
	}

	// Loads a module by name and builds it with the shared map and mConfig. Start and finish
	// breadcrumbs bracket the work, so a crash inside a constructor leaves a start entry with no
	// finish entry. A missing class returns null with an info log. A missing constructor, a
	// security refusal, a constructor exception, an abstract class or an access failure returns
	// null with an error log. An IllegalArgumentException is rethrown and aborts setup.
	// setAccessible allows non-public constructors to be used.
	private <E> E getInstanceForClassName(String classPath){
		String logStr = "TTPModuleInit: start: " + classPath;
		TTPBreadCrumbs.writeBreadCrumb(logStr);
		Class<?> cls = null;
		try {
			cls = Class.forName(classPath);
		} catch (ClassNotFoundException e) {
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage();
			Log.i(TAG, debugStr);
			return null;
		}
		Constructor<?> c = null;
		try {
			// Only the (ServiceMap, JSONObject) signature is looked up, so a class without that
			// constructor is treated as absent.
			c = cls.getDeclaredConstructor(ServiceMap.class, JSONObject.class);
			c.setAccessible(true);
		} catch (NoSuchMethodException e) {
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage();
			Log.e(TAG, debugStr);
			return null;
		} catch (SecurityException e) {
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage();
			Log.e(TAG, debugStr);
			return null;
		}
		Object retObject;
		try {
			// The module receives the live shared map, not a copy, so lookups it makes later also
			// see services registered after it.
			retObject = c.newInstance(mServiceMap, mConfig);
		} catch (IllegalArgumentException e) {
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage();
			Log.e(TAG, debugStr);
			// Rethrown rather than turned into null, so it propagates out of setupExternalServices
			// and setup.
			throw e;
		} catch (InvocationTargetException e) {
			// Wraps whatever the module's constructor threw; that module is skipped and loading
			// continues with the next one.
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage();
			Log.e(TAG, debugStr);
			return null;
		} catch (InstantiationException e) {
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage();
			Log.e(TAG, debugStr);
			return null;
		} catch (IllegalAccessException e) {
			String debugStr = Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage();
			Log.e(TAG, debugStr);
			return null;
		}
		logStr = "TTPModuleInitFinished: " + classPath;
		TTPBreadCrumbs.writeBreadCrumb(logStr);
		return (E) retObject;
	}

	// Delegates to the configuration chosen in setup and may return null for an absent section,
	// which is why setup checks both "global" and "additionalConfig". Calling it before setup has
	// assigned mTtpConfiguration throws NullPointerException.
	public JSONObject getConfiguration(String name){
		return mTtpConfiguration.getConfiguration(name);
	}

	public JSONObject getGlobalConfiguration(){
		return mConfig;
	}

	// Null when the analytics class was not present at setup.
	public Analytics getAnalytics(){
		return mServiceMap.getService(Analytics.class);
	}

	// Lookup is by the exact key class, so asking with an implementation class instead of the
	// interface it was registered under returns null.
	public Object getService(Class<?> serviceClass){
		return mServiceMap.getService(serviceClass);
	}

	public PrivacySettings getPrivacySettings() {
		return mServiceMap.getService(PrivacySettings.class);
	}

	// Shares its key with getStand, so both return the same object.
	public Stand getPromotion() {
		return mServiceMap.getService(Stand.class);
	}

	public Stand getStand() {
		return mServiceMap.getService(Stand.class);
	}

	public Interstitials getInterstitials(){
		return mServiceMap.getService(Interstitials.class);
	}

	public OpenAds getOpenAds(){
		return mServiceMap.getService(OpenAds.class);
	}

	public CrossPromotion getCrossPromotion() {
		return mServiceMap.getService(CrossPromotion.class);
	}

	// Same key as getCDP.
	public CrossDevicePersistency getCrossDevicePersistency() {
		return mServiceMap.getService(CrossDevicePersistency.class);
	}
	
	public RewardedAds getRewardedAds(){
		return mServiceMap.getService(RewardedAds.class);
	}
	
	public TTPAppLifeCycleMgr getAppLifeCycleMgr() {
		return mServiceMap.getService(TTPAppLifeCycleMgr.class);
	}
	
	public TTPSessionMgr getSessionMgr() {
		return mServiceMap.getService(TTPSessionMgr.class);
	}
	
	public TTPConfiguration getTtpConfiguration() {
		return mServiceMap.getService(TTPConfiguration.class);
	}
	
	public Billing getBilling() {
		return mServiceMap.getService(Billing.class);
	}
	// Returns the object also registered under Banners, seen through its BannersUnityBridge key.
	public BannersUnityBridge getBanners(){
		return mServiceMap.getService(BannersUnityBridge.class);
	}
	
	public CrashTool getCrashTool() {
		return mServiceMap.getService(CrashTool.class);
	}
	
	// May return the ClassPaths.ADJUST module, which setupExternalServices also puts under this
	// key.
	public AppsFlyer getAppsFlyer() {
		return mServiceMap.getService(AppsFlyer.class);
	}
	
	public Adjust getAdjust() {
		return mServiceMap.getService(Adjust.class);
	}
	
	public PopupMgr getPopUpMgr() {
		return mServiceMap.getService(PopupMgr.class);
	}

	// "7" calls setLevel(7). Text that is not an integer, such as "7.5", "" or null, throws
	// NumberFormatException, which is caught and only logged, as is any exception from setLevel.
	// When no CPE manager is registered, nothing happens.
	public void setMissionCompletedId(String missionCompletedId) {
		try {
			int mcId = Integer.parseInt(missionCompletedId);
			CpeEventManager cpeEventManager = mServiceMap.getService(CpeEventManager.class);
			if (cpeEventManager != null)
				cpeEventManager.setLevel(mcId);
		}catch (Exception e){
			Log.e(TAG, "setMissionCompletedId::error setting mission completed id");
		}
	}

	public NativeCampaign getNativeCampaign(){
		return mServiceMap.getService(NativeCampaign.class);
	}

	public Social getSocial() {
		return mServiceMap.getService(Social.class);
	}

	public CrossDevicePersistency getCDP() {
		return mServiceMap.getService(CrossDevicePersistency.class);
	}
	
	public TTPUnityMessenger getUnityMessenger(){
		return mServiceMap.getService(TTPUnityMessenger.class);
	}

    /**
     * Forwards the back-press event to the lifecycle manager.
     *
     * @return the lifecycle manager's result, or false if none is registered
     */
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed::");
        TTPAppLifeCycleMgr appLifeCycleMgr = mServiceMap.getService(TTPAppLifeCycleMgr.class);
        if (appLifeCycleMgr != null)
            return appLifeCycleMgr.onBackPressed();

        return false;
    }
    
    public String getPackageInfo(){
    	StringBuilder sb = new StringBuilder();
    	Class<?> cls;
    	TTPService service;
    	String className;
    	// Walks the values of every key. An object registered under several keys (analytics,
    	// privacy, banners, rewarded ads, clik info, the ClassPaths.ADJUST module) prints once per
    	// key, and the manager itself appears too. HashMap gives the lines no fixed order; each
    	// reads "Service -  <simple class name>, Version - <getServiceVersion()>".
    	for (Object object : mServiceMap.services()) {
			// Core objects that do not implement TTPService are left out.
			if (!TTPService.class.isAssignableFrom(object.getClass()))
				continue;
			cls = object.getClass();
			className = cls.getSimpleName();
			service = (TTPService)object;
			sb.append("Service -  ").append(className).append(", Version - ").append(service.getServiceVersion()).append("\n");
		}
    	
		return sb.toString();
	}
    
    public String getEventsFromLogFile(String filterStartTime, String filterEndTime){
    	
    	// The filter strings are passed through unchanged; their format is up to
    	// TTPEventsFileHandler.
    	return TTPEventsFileHandler.getInstance().getEventsFromLogFile(filterStartTime, filterEndTime);
    }

	public void writeEventToEventsFileHandler(String eventName, String paramString, String delay) {
		try {
			// delay must be the text of a JSON object. Anything else makes the JSONObject
			// constructor throw, and the event is dropped without a log, as is any failure from
			// writeEvent.
			TTPEventsFileHandler.getInstance().writeEvent(eventName, paramString, new JSONObject(delay));
		}catch (Exception e){
			//ignore
		}
	}
    
    public TTPConnectivityManager getConnectivityManager(){
    	return mServiceMap.getService(TTPConnectivityManager.class);
    }
	
	public TTPRevenueTracker getRevenueTracker() {
		// The RevenueTracker key holds the TTPRevenueTracker built in setup, so the unchecked cast
		// to the implementation type holds.
		return mServiceMap.getService(RevenueTracker.class);
	}

	public RemoteConfig getRemoteConfig(){
		return mServiceMap.getService(RemoteConfig.class);
	}

	public TTPOnDemandResources getOnDemandResources(){
		return mServiceMap.getService(TTPOnDemandResources.class);
	}

	public PushNotifications getPushNotificationsService() {
		return mServiceMap.getService(PushNotifications.class);
	}

	public ClikInfoUnityBridge getClikInfoService() {
		return mServiceMap.getService(ClikInfoUnityBridge.class);
	}

	public void ShowInAppReview(){
		// mTTPRateUs is created in setup, so calling this earlier throws NullPointerException.
		mTTPRateUs.CheckAndShowRateUs();
	}

	public Activity getActivity(){
		// Returns the activity passed to setup, held by the TTPAppInfo registered there.
		TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
		return appInfo.getActivity();
	}

	// Registry holding one object per key class; a second put for the same key replaces the first.
	// put and the no-argument constructor are package-private, so only this package registers
	// services, while modules read through getService. The public constructor wraps the given
	// HashMap without copying it, so both sides share its contents.
	public static class ServiceMap {
		private HashMap<Class<?>, Object> mServiceMap;

		public ServiceMap(HashMap<Class<?>, Object> map){
			mServiceMap = map;
		}

		ServiceMap(){
			mServiceMap = new HashMap<>();
		}

		void put(Class<?> clazz, Object serviceObject){
			mServiceMap.put(clazz, serviceObject);
		}

		@SuppressWarnings("unchecked")
		public <E> E getService(Class<?> clazz){
			try {
				return (E)mServiceMap.get(clazz);
			}catch (Exception e){
				Log.e(TAG + ".ServiceMap", "getService::returned object was not of correct type " + clazz);
				return null;
			}
		}

		/**
		 * A live view of the values: services put later appear in it, and HashMap gives it no
		 * defined order.
		 */
		public Collection<Object> services(){
			return mServiceMap.values();
		}
	}
}
