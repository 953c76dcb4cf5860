/*
 * Wraps an AppLovin MAX adaptive banner view behind the TTPBannerAd interface, with an optional
 * Amazon bid before the first MAX request. loadAd creates the MaxAdView once. On the first load it
 * asks Amazon for a bid on a slot chosen by device type, attaches the result to the view, and then
 * requests MAX; later loads request MAX directly. The mShouldRequest flag allows one request at a
 * time, and only a load failure re-arms it. Auto refresh is stopped when the view is created and
 * when the banner is hidden, and it is started only by notifyShow. The MAX ad and revenue
 * listeners keep the load state, network name and waterfall current and forward events to the
 * registered listener.
 */
package com.privotec.adsmanager.adtypeimpls

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.FrameLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonBannerLoaderImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener

import org.json.JSONObject

class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap): TTPAdmobBaseAd(serviceMap), TTPBannerAd {

    private var mLoaded = false
    private var mBannerAdsListener: TTPAdListener? = null
    /**
     * Cleared by startRequestingBanners and set back to true only in onAdLoadFailed, so after a
     * successful load further loadAd calls issue no request.
     */
    private var mShouldRequest = true
    private var mAdView: MaxAdView? = null
    /**
     * Read once at construction; it supplies the Amazon slot ids looked up by the two keys below.
     */
    private val additionalConfig: JSONObject = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
    private val amazonBannerSlotIdKey = "amazonBannerSlotId"
    private val amazonLeaderSlotIdKey = "amazonLeaderSlotId"
    /**
     * Both lateinit fields are assigned only in loadAmazonAd, so reading them before the first
     * load throws.
     */
    private lateinit var adFormat: MaxAdFormat
    private lateinit var amazonSlotId: String
    /**
     * Starts as "max" and is replaced by the network name from each revenue callback.
     */
    private var maxNetworkName: String = "max"

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun isLoaded(): Boolean {
        return mLoaded
    }

    override fun getAdView(): View? {
        return mAdView
    }

    override fun setAdSize(ttpAdSize: TTPAdSize) {
    }

    override fun setAdUnitId(adUnitId: String?) {
    }

    override fun setListener(listener: TTPBannerAdListener?) {
        mBannerAdsListener = listener
    }

    /**
     * Both branches create the view first, so mAdView is non-null when the Amazon callbacks or
     * startRequestingBanners use it.
     */
    override fun loadAd(bannerId: String?) {
        Log.d(TAG,"loadAd:: " + (bannerId?: "null") + " mShouldRequest = " + mShouldRequest)
        if (isFirstLoad()) {
            createMaxBannerView(bannerId)
            loadAmazonAd()
            setFirstLoad(false)
        }else {
            createMaxBannerView(bannerId)
            startRequestingBanners()
        }
    }

    private fun createMaxBannerView(adUnitId: String?) {
        // The view is built only once, so a different adUnitId passed to a later loadAd is
        // ignored.
        if (mAdView == null) {
            mAdView = MaxAdView(adUnitId, getMAppInfo().activity as Context)

            // For example, a 360x50 dp size at density 3 gives layout params of 1080x150 pixels.
            val dimensions = getAdaptiveBannerSizePixels()
            mAdView?.layoutParams = FrameLayout.LayoutParams(dimensions.first, dimensions.second)
            mAdView?.setExtraParameter("adaptive_banner", "true")
            mAdView?.setBackgroundColor(Color.BLACK)
            mAdView?.setListener(mAdListener)
            mAdView?.setRevenueListener(mRevenueListener)
            // Refresh stays off after creation until notifyShow starts it.
            stopAutoRefresh()
        }
    }

    override fun notifyHide() {
        stopAutoRefresh()
    }

    private fun getAdaptiveBannerSizePixels(): Pair<Int, Int> {
        val dpSize = getAdaptiveBannerSize()
        val density: Float = getMAppInfo().activity.resources.displayMetrics.density
        return Pair((dpSize.first * density).toInt(), (dpSize.second * density).toInt())
    }

    override fun getAdaptiveBannerSize(): Pair<Int, Int> {
        val displayMetrics = getMAppInfo().activity.resources.displayMetrics
        // The width is the full screen width in dp, truncated: 1080 px at density 2.625 gives 411
        // dp.
        val widthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        val adSize = MaxAdFormat.BANNER.getAdaptiveSize(getMAppInfo().activity)
        return Pair(widthDp, adSize.height)
    }

    private fun loadAmazonAd() {
        val appInfo = getMAppInfo()
        // Tablets use the LEADER format and leader slot id, and other devices use BANNER.
        // maxAdFormat still reports BANNER in both cases.
        if (AppLovinSdkUtils.isTablet(appInfo.activity.applicationContext)) {
            adFormat = MaxAdFormat.LEADER
            amazonSlotId = additionalConfig.optString(amazonLeaderSlotIdKey, "")
        } else {
            adFormat = MaxAdFormat.BANNER
            amazonSlotId = additionalConfig.optString(amazonBannerSlotIdKey, "")
        }
        // A missing key yields an empty id, which skips Amazon and requests MAX at once.
        if (amazonSlotId.isNotEmpty()) {
            Log.d(TAG, "loadAmazonAd:: slotId = $amazonSlotId")
            val amazonAdLoader = TTPAmazonBannerLoaderImpl()
            amazonAdLoader.loadAd(amazonSlotId,
                adFormat, consentData, object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Log.d(TAG, "loadAmazonAd: onFailure" + adError.message)
                        // The error, like a success response, is stored on the view as a local
                        // extra before the MAX request goes out.
                        mAdView?.setLocalExtraParameter("amazon_ad_error", adError)
                        startRequestingBanners()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        Log.d(TAG, "loadAmazonAd: onSuccess")
                        mAdView?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        startRequestingBanners()
                    }
                })
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            startRequestingBanners()
        }
    }

    /**
     * This is reached from both Amazon callbacks and the direct paths; the flag keeps repeated
     * calls from loading twice.
     */
    private fun startRequestingBanners() {
        if (mShouldRequest) {
            Log.d(TAG, "requestBanner")
            mShouldRequest = false
            mAdView?.loadAd()
        }
    }

    private fun startAutoRefresh() {
        Log.d(TAG, "startAutoRefresh:")
        mAdView?.startAutoRefresh()
    }

    private fun stopAutoRefresh() {
        Log.d(TAG, "stopAutoRefresh:")
        // This extra parameter is set on every stop, just before stopAutoRefresh is called.
        mAdView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        mAdView?.stopAutoRefresh()
    }

    override fun notifyShow() {
        startAutoRefresh()
    }

    override fun maxNetworkName(): String {
        return maxNetworkName
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.BANNER.getLabel()
    }

    /**
     * This returns null until loadAd has created the view.
     */
    override fun maxAdUnitId(): String? {
        return mAdView?.adUnitId
    }

    /**
     * Each revenue event updates the network name, mAdNetwork and waterfall before the ILRD data
     * is built and forwarded.
     */
    private var mRevenueListener: MaxAdRevenueListener? = MaxAdRevenueListener { ad: MaxAd ->
        maxNetworkName = ad.networkName
        mAdNetwork = extractAdNetwork(ad)
        mMaxWaterfall = ad.waterfall
        mBannerAdsListener?.onILRDDataReceived(this@TTPBannerAdImpl, createILRDData(ad))
    }

    private val mAdListener: MaxAdViewAdListener = object : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // mShouldRequest stays false here, so only auto refresh brings later ads.
            mLoaded = true
            mAdNetwork = extractAdNetwork(ad)
            mMaxWaterfall = ad.waterfall
            mBannerAdsListener?.onLoaded(this@TTPBannerAdImpl, ad.revenue)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            mLoaded = false
            // Re-arming the flag lets the next loadAd issue a fresh request; the network is
            // reported as "max-unknown" until a new load succeeds.
            mShouldRequest = true
            mAdNetwork = "max-unknown"
            mBannerAdsListener?.onFailedToLoad(this@TTPBannerAdImpl, error.message)
        }

        override fun onAdClicked(ad: MaxAd) {
            mBannerAdsListener?.onClick(this@TTPBannerAdImpl)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            mBannerAdsListener?.onImpression(this@TTPBannerAdImpl)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

        }

        override fun onAdHidden(ad: MaxAd) {

        }

        // A collapse of the banner is reported to the listener as onClosed.
        override fun onAdCollapsed(ad: MaxAd) {
            mBannerAdsListener?.onClosed(this@TTPBannerAdImpl)
        }

        override fun onAdExpanded(ad: MaxAd) {

        }

    }

    companion object {
        const val TAG = "TTPBannerAdImpl"
    }
}
