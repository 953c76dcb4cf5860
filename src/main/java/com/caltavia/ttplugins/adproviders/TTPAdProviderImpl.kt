/*
 * Central ad-provider service shared by all ad types. On construction it pulls its collaborators
 * from the service map, reads test-device ids from the global config and tries to start mediation.
 * That attempt waits while consent is still unknown, and a privacy-settings listener repeats it on
 * every consent update. Each attempt pushes the current consent flags to the mediation provider
 * and forwards consent only when the recorded mode changes. The class also creates Admob
 * interstitial and rewarded providers bound to itself, builds the analytics events those providers
 * report, and hands out coordinators that share one lazily created ad history collector.
 */
package com.caltavia.ttplugins.adproviders

import android.content.Context
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.caltavia.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.adproviders.adHistoryCollector.TTPAdHistoryCollectorImpl
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 *
 * this class should handle behaviour that is shared among different ad-types
 * currently includes: consent related stuff
 */

class TTPAdProviderImpl constructor(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
    TTPAdProvider, TTPService {
    /**
     * Nullable; when absent, consent never counts as unknown, so mediation starts at once and an
     * empty privacy map is used.
     */
    private val mPrivacySettings: PrivacySettings?
    private var mTestDevices: MutableList<String> =  mutableListOf()
    /**
     * Replaced at the start of every setConsent call, so consentChanged compares the stored mode
     * against the newest data.
     */
    private var mConsentData: TTPConsentData
    /**
     * Starts as UNKNOWN and becomes YES or NO the first time setConsent gets past its change
     * check; read and written under synchronized(this).
     */
    private var mConsentMode: ConsentGiven
    /**
     * Receives consent only when setConsent finds the mode changed, not on every consent refresh.
     */
    private var mForwardConsent: TTPForwardConsent
    private var mAppInfo: TTPAppInfo
    private var mAnalytics: Analytics?
    private var mAdsManager: TTPAdsManager
    private var mServiceMap: TTPServiceManager.ServiceMap
    private var mMediationProvider: TTPMediationProvider
    /**
     * Called from the mediation initialization callback; register only adds to this list.
     */
    private val mMediationInitListeners: ArrayList<TTPMediationListener>
    /**
     * Set only inside the initialization callback, so it stays false while initialization is still
     * pending.
     */
    private var mMediationInitiated = false

    enum class ConsentGiven {
        UNKNOWN, YES, NO
    }

    /**
     * Order matters: mAdsManager must be fetched before the mediation and forward-consent fields
     * that come from it, and mTestDevices must be filled before the final initMediation call reads
     * it.
     */
    init {
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        mConsentData = TTPConsentData(HashMap<String, Any>())
        mConsentMode = ConsentGiven.UNKNOWN
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mServiceMap = serviceMap
        mMediationInitListeners = ArrayList<TTPMediationListener>()
        Log.d(TAG, "AdProvider starts.")

        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
        mMediationProvider = mAdsManager.mediationProvider
        mForwardConsent = mAdsManager.forwardConsent

        if (mAnalytics == null) {
            TTPBreadCrumbs.writeBreadCrumb("TTPAdProviderImpl::init:Analytics is null")
        }
        // Runs initMediation on every consent update, so consent flags are pushed again even after
        // mediation has started.
        if (mPrivacySettings != null) {
            mPrivacySettings.addListener {
                Log.d(
                    TAG,
                    "onConsentUpdate"
                )
                initMediation()
            }
        }

        val testDevices = if (globalConfig != null) globalConfig.optJSONArray(GLOBAL_CONFIG_TEST_DEVICES) else null
        if (testDevices != null) {
            // On a JSONException the loop stops, keeping the ids added before the failing entry; a
            // missing or non-array value leaves the list empty.
            try {
                for (i in 0 until testDevices.length()) {
                    mTestDevices.add(testDevices.getString(i))
                }
            } catch (e: JSONException) {
            }
        }

        initMediation()
    }

    /**
     * True when the stored mode is UNKNOWN or disagrees with mConsentData. Example: mode YES with
     * data not consenting returns true, while mode YES with data consenting returns false.
     */
    private fun consentChanged(consentGiven: ConsentGiven): Boolean {
        return consentGiven == ConsentGiven.UNKNOWN || consentGiven == ConsentGiven.YES && !mConsentData.gotConsent() || consentGiven == ConsentGiven.NO && mConsentData.gotConsent()
    }

    private fun initMediation()  {
        Log.d(TAG, "initAdmob:")
        // Mediation waits until consent is decided; the listener registered in init will call this
        // again.
        if (mPrivacySettings != null && mPrivacySettings.consent == ConsentType.UNKNOWN) {
            Log.d(TAG, "initAdmob:consent is unknown")
            return
        }

        // Done before the initiated check so consent changes after startup still reach the
        // mediation provider and the forwarding path.
        setGlobalConsentFlags()
        if (mMediationInitiated) {
            Log.d(TAG, "initAdmob:mediation is initiated already")
            return
        }

        // The flag check in the callback keeps listeners from being notified twice if the provider
        // calls back more than once.
        this.mMediationProvider.initializeMediation {
            if (!mMediationInitiated) {
                mMediationInitiated  = true
                for (listener: TTPMediationListener in mMediationInitListeners) {
                    listener.onMediationInit()
                }
            }
        }
    }

    /**
     * Mobile-ads config is applied on every call, before the change check; consent is forwarded
     * only when the mode changes.
     */
    private fun setConsent(context: Context, consentData: TTPConsentData, testDevices: List<String?>) {
        val admobIsUnderage = consentData.tagForChildDirectedTreatment()
        val admobIsUserUnderage = consentData.isUA()
        mConsentData = consentData
        Log.d(TAG, "setConsent = " + mConsentData.gotConsent().toString() + ", " + mConsentMode)
        setMobileAdsConfig(admobIsUnderage, admobIsUserUnderage, testDevices)
        // Checking and updating the mode together under the lock stops two concurrent calls from
        // both forwarding the same change.
        synchronized(this) {
            if (!consentChanged(mConsentMode)) {
                Log.d(TAG, "setConsent No need to set consent - consent has not changed.")
                return
            }
            mConsentMode = if (consentData.gotConsent()) ConsentGiven.YES else ConsentGiven.NO
        }
        if (admobIsUserUnderage) {
            Log.v(TAG, "addExtrasToRequest" + " tag_for_under_age_of_consent - YES")
        }
        Log.v(
            TAG,
            "addExtrasToRequest" + " tagForChildDirectedTreatment " + (if (admobIsUnderage) "YES" else "NO")
        )

        mForwardConsent.setConsent(context, consentData)
    }

    private fun setGlobalConsentFlags() {
        // Stays empty when there are no privacy settings, so the consent model is built from an
        // empty map.
        var settings = HashMap<String, Any?>()
        if(mPrivacySettings != null) {
            settings = mPrivacySettings.privacyMap
        }
        val model = TTPConsentData(settings)
        val activity = mAppInfo.activity
        // Needs an activity at this point; a null activity makes the !! throw.
        setConsent(activity!!, model, mTestDevices)
    }

    private fun setMobileAdsConfig(admobIsUnderage: Boolean, admobIsUserUnderage: Boolean, testDevices: List<String?>) {
        mMediationProvider.setMobileAsConfig(admobIsUnderage, admobIsUserUnderage, testDevices)
    }

    /**
     * Each call returns a new provider that reports its events through this instance.
     */
    override fun getNewInterstitialAdProvider(): TTPInterstitialsProvider {
        return AdmobInterstitialsProvider(mServiceMap, this)
    }

    override fun getNewRewardedAdsProvider(): TTPRewardedAdsProvider {
        return AdmobRewardedAdsProvider(mServiceMap, this)
    }

    override fun canCacheWithoutInternet(): Boolean {
        return mAdsManager.canCacheWithoutInternet()
    }

    override fun canShowWithoutInternet(): Boolean {
        return mAdsManager.canShowWithoutInternet()
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("BuildConfig.VERSION_NAME_ADPROVIDERS");
    }

    override fun isMediationInitiated(): Boolean {
        return mMediationInitiated
    }

    override fun shouldCacheOnShow(): Boolean {
        return mAdsManager.shouldCacheOnShow()
    }

    override fun shouldCacheOnAppResume(): Boolean {
        return mAdsManager.shouldCacheOnAppResume()
    }

    /**
     * The string round trip copies additionalInfo, so adding "location" does not modify the
     * caller's object; with no analytics service nothing is logged.
     */
    fun logAnalytics(type: String, additionalInfo: JSONObject?) {
        try {
            val eventObject =
                if (additionalInfo == null) JSONObject() else JSONObject(additionalInfo.toString())
            // Every event type except "Banner Ad Request" gets location "NA".
            if (type != "Banner Ad Request") {
                eventObject.put("location", "NA")
            }

            mAnalytics?.logEvent(
                1,
                type,
                eventObject,
                false,
                true
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun register(mediationListener: TTPMediationListener) {
        mMediationInitListeners.add(mediationListener)
    }

    /**
     * A null adapter list sends an empty loaded-info event instead of per-adapter entries.
     */
    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfoList: List<Pair<String, Long>>?, adUnitId: String?) {
        if (adapterResponseInfoList == null) {
            TTPUtils.sendEmptyAdLoadedInfo(
                TTPAdProviderUtils.adShowAdType(adType),
                adUnitId,
                mAnalytics
            )
        } else {
            TTPUtils.sendAdLoadedInfo(
                TTPAdProviderUtils.adShowAdType(adType),
                adapterResponseInfoList,
                adUnitId,
                mAnalytics
            )
        }
    }

    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage: String?,
        adUnitId: String?,
        calculatedCpm: Double?,
        adUnitCpm: Double?
    ) {
        try {
            // Starts from the parameters derived from the ad itself; the keys below are added on
            // top of them.
            val eventObject = TTPAdProviderUtils.createParamsForEvent(ad)
            eventObject.put("adProvider", ad.adNetwork)
            eventObject.put(
                "adType",
                TTPAdProviderUtils.adShowAdType(adType)
            )
            eventObject.put("isReady", isReady)
            if (cacheErrorMessage != null) {
                eventObject.put("cacheErrorMessage", cacheErrorMessage)
            }

            // Null and NaN revenue are left out; org.json rejects NaN doubles with a
            // JSONException.
            if (adRevenue != null && !adRevenue.isNaN()) {
                eventObject.put("revenue", adRevenue)
            }
            putRequestParams(eventObject, adUnitId, calculatedCpm, adUnitCpm)

            mAnalytics?.logEvent(
                4,
                "adIsReady",
                eventObject,
                false,
                true
            )
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create sendAdReadyEvent. exception -$e")
            e.printStackTrace()
        }
    }

    fun sendAdRequestEvent(adType: TTPAdType, adUnitId: String?, adRequestId: String, calculatedCpm: Double?, adUnitCpm: Double?) {
        try {
            val eventObject = JSONObject()
            eventObject.put(
                "adType",
                TTPAdProviderUtils.adShowAdType(adType)
            )
            eventObject.put("adRequestId", adRequestId)
            putRequestParams(eventObject, adUnitId, calculatedCpm, adUnitCpm)

            // Keyword parameters are merged last, so a key shared with the fields above, such as
            // adType, takes the keyword value.
            val keywordParams = TTPAdProviderUtils.getEventParamsJsonObject(mAdsManager)
            if (keywordParams != null) {
                val keys = keywordParams.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    eventObject.put(key, keywordParams[key])
                }
            }
            mAnalytics?.logEvent(
                4,
                "adRequest",
                eventObject,
                false,
                true
            )
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded video. exception -$e")
            e.printStackTrace()
        }
    }

    /** The ad unit and the CPMs a floor-adjusted or dynamic request was made with, those given. */
    private fun putRequestParams(eventObject: JSONObject, adUnitId: String?, calculatedCpm: Double?, adUnitCpm: Double?) {
        adUnitId?.let { eventObject.put("adUnitId", it) }
        calculatedCpm?.let { eventObject.put("calculatedCpm", it) }
        adUnitCpm?.let { eventObject.put("adUnitCpm", it) }
    }

    /** The ads on show, one entry per ad unit, as a debug event labelled with the ad type. */
    fun sendDebugCurrentAdShowEvent(adUnitIds: List<String?>, adProviders: List<String?>, revenues: List<Number?>, adType: String) {
        try {
            val eventObject = JSONObject()
            eventObject.put("adType", adType)
            eventObject.put("adUnitIds", JSONArray(adUnitIds))
            eventObject.put("adProviders", JSONArray(adProviders))
            eventObject.put("revenues", JSONArray(revenues))
            mAnalytics?.logEvent(4, "debugCurrentAdShow", eventObject, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendDebugCurrentAdShowEvent. exception -$e")
        }
    }

    /**
     * Created on first use and shared by getCollector and both coordinator factories, so they all
     * work from one ad history.
     */
    private val mCollector: TTPAdHistoryCollector by lazy { TTPAdHistoryCollectorImpl(mServiceMap) }

    override fun getCollector(): TTPAdHistoryCollector = mCollector

    override fun makeIterator(configuration: TTPFloorAdjustedConfiguration): TTPFloorAdjustedCoordinator =
        TTPFloorAdjustedCoordinator(mAppInfo.activity, configuration, mCollector)

    override fun makeDynamicCoordinator(configuration: TTPFloorAdjustedConfiguration): TTPDynamicModeCoordinator =
        TTPDynamicModeCoordinator(mAppInfo.activity, configuration, mCollector)

    /** From the "rewardedAds" config's `floorAdUnits` list and `noFloorAdUnit`; null without the list. */
    override fun getRvAdUnitConfig(): TTPDynamicModeAdUnitConfiguration? {
        // Example: {"floorAdUnits":["a","b"]} with no noFloorAdUnit gives the list [a, b] and a
        // null no-floor unit, because optString returns "" when the key is missing.
        val config = mServiceMap.getService<TTPConfiguration>(TTPConfiguration::class.java).getConfiguration("rewardedAds")
        val floorAdUnits = config?.optJSONArray("floorAdUnits") ?: return null
        return TTPDynamicModeAdUnitConfiguration(
            MutableList(floorAdUnits.length()) { floorAdUnits.getString(it) },
            config.optString("noFloorAdUnit").ifEmpty { null })
    }

    companion object {
        private const val GLOBAL_CONFIG_TEST_DEVICES = "testDevices"
        private const val TAG = "TTPAdProviders"
    }
}
