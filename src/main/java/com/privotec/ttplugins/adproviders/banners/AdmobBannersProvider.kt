/*
 * Wraps one banner ad taken from the ads manager so it can serve as the plugin's banners provider:
 * it sets up the banner, loads it, and passes its events on to analytics and to a registered
 * banners listener. Callers set the ad key and listener, then call calculateBannerSizes before
 * initBanners or any size getter, because those read lateinit sizes, and then call requestBanner
 * to load. initBanners, on the UI thread, ties activity pause and resume to the banner and
 * installs the ad listener. The "Banner Ad Impression" event is logged at most once per loaded ad,
 * either when the load finishes while the banner is showing or at the next notifyShow, using
 * mShowing and mShouldLogImpression.
 */
package com.privotec.ttplugins.adproviders.banners

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSizeFactory
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * The init block resolves every service from serviceMap; the non-null casts throw if a service
 * comes back null, while Analytics may be absent.
 */
class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) :
    TTPBannersAdProvider {
    /**
     * Stays null until setAdKey; initBanners does nothing while it is null or empty, and
     * requestBanner passes it through unchanged.
     */
    private var mAdKey: String? = null
    internal val mAdType: TTPAdType = TTPAdType.BANNERS
    /**
     * Rebuilt on every load; before the first load, clicks and impressions are logged with null
     * info.
     */
    internal var mAdditionalInfo: JSONObject? = null
    private val mAnalytics: Analytics?
    private val mAppInfo: TTPAppInfo
    private val mAppLifeCycleMgr: TTPAppLifeCycleMgr
    internal var mAdProvider: TTPAdProviderInternal

    /**
     * Written only by calculateBannerSizes; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var houseAdSize: TTPAdSize
    internal var mBannerAd: TTPBannerAd
    internal var mBannersListener: TTPBannersListener? = null
    internal val mImpressionHandler: TTPImpressionHandler
    private var mInitialized: Boolean = false
    /**
     * Set on every load and cleared as soon as the impression event is logged, so one load gives
     * at most one logged impression.
     */
    internal var mShouldLogImpression: Boolean = false
    /**
     * True between notifyShow and notifyHide; onLoaded checks it to decide whether to log the
     * impression immediately.
     */
    internal var mShowing = false
    private lateinit var realBannerAdSize: TTPAdSize
    private val mAdsManager: TTPAdsManager

    companion object {
        const val TAG: String = "AdmobBannersProvider"
    }

    init {
        this.mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        this.mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        this.mAdProvider = adProvider
        this.mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        this.mAnalytics = serviceMap.getService(Analytics::class.java) as Analytics?
        this.mAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
        // The banner is fetched once here, and every later call and listener works on this same
        // instance.
        this.mBannerAd = this.mAdsManager.getBannerAd()
    }

    /**
     * The pair holds width first and height second, exactly as the size object reports them, with
     * no conversion.
     */
    private fun calculateAdSize(adSize: TTPAdSize): Pair<Int, Int> {
        return Pair(adSize.getWidth(), adSize.getHeight())
    }

    internal val adNetwork: String
        get() = mBannerAd.adNetwork

    /**
     * False when no Analytics service was found, which turns off all the request, ready and
     * loaded-info debug events.
     */
    internal val debugEvents: Boolean
        get() = mAnalytics?.isDebugEvents == true

    internal fun logClick() {
        mAdProvider.logAnalytics("Banner Ad Click", mAdditionalInfo)
    }

    /**
     * Orientation decides the sizes. With landscape=true, both sizes are generic landscape sizes.
     * With false, the house size is generic portrait and the real size is adaptive, derived from
     * the banner ad.
     */
    override fun calculateBannerSizes(landscape: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=$landscape")

        this.houseAdSize = TTPAdSizeFactory.createGenericAdSize(this.mAppInfo.getActivity(), landscape)
        this.realBannerAdSize = if (landscape) {
            TTPAdSizeFactory.createGenericAdSize(this.mAppInfo.getActivity(), true)
        } else {
            TTPAdSizeFactory.createAdaptiveBannersAdSize(this.mBannerAd)
        }
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject? {
        return this.mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, this.mBannerAd.adNetwork)
    }

    override fun getAdShowEventParameters(): JSONObject? {
        return this.mImpressionHandler.getAdShowEventParameters(mBannerAd)
    }

    override fun getAdView(): View {
        return this.mBannerAd.adView
    }

    /**
     * Measured from the real banner size, not the house ad size.
     */
    override fun getHeightInPixels(): Int {
        return realBannerAdSize.getHeightInPixels(this.mAppInfo.getActivity())
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int> {
        return calculateAdSize(this.houseAdSize)
    }

    override fun getRealBannerSize(): Pair<Int, Int> {
        return calculateAdSize(this.realBannerAdSize)
    }

    /**
     * A null or empty key returns early and leaves mInitialized false.
     */
    override fun initBanners() {
        Log.v(TAG, "initBannersService:key=$mAdKey")
        if (TextUtils.isEmpty(mAdKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }

        // Set before the UI-thread block runs, so isInitialized can report true while the block is
        // still queued.
        mInitialized = true

        // The lifecycle registration and the banner setup both run on the activity's UI thread.
        mAppInfo.getActivity().runOnUiThread {
            mAppLifeCycleMgr.register(object : TTPAppLifeCycleMgr.Listener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                    return false
                }

                override fun onBackPressed(): Boolean {
                    return false
                }

                override fun onDestroy() {
                // unused
                }

                override fun onPaused() {
                    // Pauses and resumes the banner together with the activity; the other
                    // callbacks do nothing, and the two Boolean ones return false.
                    mBannerAd.onPause()
                }

                override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                    mBannerAd.onResume()
                }

                override fun onStart() {
                // unused
                }

                override fun onStop() {
                // unused
                }
            })

            // Needs realBannerAdSize from calculateBannerSizes; without it this throws inside the
            // UI-thread block.
            mBannerAd.setAdSize(realBannerAdSize)
            // The key is read again here when the block runs, so the empty-string fallback only
            // satisfies the nullable type.
            mBannerAd.setAdUnitId(mAdKey ?: "")
            mBannerAd.setListener(object : TTPBannerAdListener {
                override fun onClick(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClicked")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClicked:adNetwork=" + ad.adNetwork)
                    // Logs the click with the current mAdditionalInfo before notifying the
                    // listener.
                    logClick()
                    mBannersListener?.onAdClicked()
                }

                override fun onClosed(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClosed:adNetwork=" + ad.adNetwork)
                    mBannersListener?.onAdClosed()
                }

                // Debug ready and loaded-info events go out only when debugEvents is on; the
                // listener always gets a message, "no message" when none was given.
                override fun onFailedToLoad(ad: TTPAd, errorMessage: String?) {
                    Log.d(TAG, "AdListener:: onAdFailedToLoad - $errorMessage")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToLoad:adNetwork=" + ad.adNetwork)

                    if (debugEvents) {
                        mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                        mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, ad, null, errorMessage)
                    }

                    mBannersListener?.onAdFailedToLoad(errorMessage ?: "no message")
                }

                // The impression handler records the revenue data first, then Unity-formatted
                // parameters built from the same data go to the listener.
                override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                    Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
                    mImpressionHandler.handleImpression(ad, ilrdData)
                    mBannersListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
                }

                override fun onImpression(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdImpression")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdImpression:adNetwork=" + ad.adNetwork)

                    mBannersListener?.onAdImpression()
                }

                // Each load re-arms impression logging, and the event is emitted now only if the
                // banner is already showing.
                override fun onLoaded(ad: TTPAd, revenue: Double?) {
                    mShouldLogImpression = true
                    Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=" + ad.adNetwork)
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdLoaded:adNetwork=" + ad.adNetwork)
                    // The provider name comes from the wrapped banner's adNetwork, not from the
                    // callback's ad argument.
                    mAdditionalInfo = JSONObject().apply { put("adProvider", adNetwork) }

                    // Example: a load while hidden leaves the flag true, so the next notifyShow
                    // logs and clears it; a load while shown logs here and clears it, so a later
                    // notifyShow logs nothing.
                    if (mShowing) {
                        Log.d(TAG, "local log - adShow , params - " +
                                mImpressionHandler.getAdShowEventParameters(ad))
                        Log.d(
                            TAG,
                            "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseCustomAdImpressionEvent(
                                null,
                                ad.adNetwork
                            )
                        )

                        mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
                        mShouldLogImpression = false
                    } else {
                        Log.d(TAG, "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing")
                    }

                    if (debugEvents) {
                        mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo)
                        mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, ad, revenue)
                    }

                    // The listener is told about the load whether or not an impression was logged.
                    mBannersListener?.onAdLoaded(ad.adNetwork)
                }

                // The banner's shown event reaches the listener as onAdOpened.
                override fun onShown(ad: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdClosed:adNetwork=" + ad.adNetwork)
                    mBannersListener?.onAdOpened()
                }
            })
        }
    }

    override fun isInitialized(): Boolean {
        return this.mInitialized
    }

    /**
     * The banner is notified first, then mShowing is cleared, so a later load will wait for
     * notifyShow before logging an impression.
     */
    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        mBannerAd.notifyHide()
        mShowing = false
    }

    /**
     * mShowing is set before the pending-impression check, so any load finishing from here on logs
     * right away in onLoaded.
     */
    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $mShouldLogImpression")
        mShowing = true
        mBannerAd.notifyShow()
        if (mShouldLogImpression) {
            Log.d(TAG, "local log - adShow , params - " +
                    mImpressionHandler.getAdShowEventParameters(mBannerAd))
            Log.d(
                TAG,
                "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseCustomAdImpressionEvent(
                    null,
                    mBannerAd.adNetwork
                )
            )

            mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
            mShouldLogImpression = false
        }
    }

    /**
     * In debug mode the request event is sent before loading, using whatever key is current.
     */
    override fun requestBanner() {
        if (debugEvents) {
            mAdProvider.sendAdRequestEvent(mAdType)
        }

        mBannerAd.loadAd(mAdKey)
    }

    override fun setAdKey(adKey: String?) {
        this.mAdKey = adKey
    }

    /**
     * Passing null stops forwarding, since every callback calls the listener through a safe call.
     */
    override fun setListener(listener: TTPBannersListener?) {
        this.mBannersListener = listener
    }
}
