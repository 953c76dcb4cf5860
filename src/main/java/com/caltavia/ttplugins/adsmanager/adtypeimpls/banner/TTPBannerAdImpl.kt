/*
 * Wraps an AppLovin MAX adaptive banner view and can add an Amazon bid before the first MAX load.
 * loadAd creates the MaxAdView once per key. On the first call it requests an Amazon banner or
 * leader slot, attaches the response or error to the view as a local extra parameter, and then
 * asks the view to load. Later calls load at once. MAX callbacks update the loaded flag, network
 * name and waterfall fields and pass load, failure and revenue data to the InternalBannerListener.
 * destroyBanner clears state right away and detaches and destroys the view on the UI thread.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonBannerLoaderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import org.json.JSONObject

class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap) {
    private var adView: MaxAdView? = null
    private var listener: InternalBannerListener? = null
    /**
     * Set true in onAdLoaded, and back to false on a load failure or by destroyBanner.
     */
    private var loaded: Boolean = false
    private var networkName: String? = null
    /**
     * Cleared on the first loadAd and never reset, not even by destroyBanner, so only one Amazon
     * request is ever made per instance.
     */
    private var isFirstLoad = true
    /**
     * Read once at construction, so later configuration changes do not reach this banner's Amazon
     * slot ids.
     */
    private val additionalConfig: JSONObject? =
            serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java).getConfiguration("additionalConfig")

    /**
     * The field is cleared on the calling thread before the UI work, so a loadAd that follows
     * creates a fresh view. The captured reference is the one removed from its parent and
     * destroyed, and with no banner the posted block does nothing.
     */
    fun destroyBanner() {
        if (adView == null) {
            Log.d(TAG, "destroyBanner:: no banner to destroy")
        } else Log.d(TAG, "destroyBanner:: with key = ${adView?.adUnitId}")
        val currentBannerAd = adView
        adView = null
        loaded = false
        mAppInfo.activity.runOnUiThread {
            val parent = currentBannerAd?.parent
            if (parent is ViewGroup) parent.removeView(currentBannerAd)
            currentBannerAd?.destroy()
        }
    }

    /**
     * Width is the full window width in pixels. Height is MAX's adaptive banner height converted
     * from dp. For example, 50 dp at density 2.0 gives 100 px.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    fun getAdaptiveBannerSize(): Size {

        val adaptiveAdSize = MaxAdFormat.BANNER.getAdaptiveSize(mAppInfo.activity)
        // API 30 and above read the current window bounds; older versions fall back to the
        // deprecated default display metrics.
        val widthPx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mAppInfo.activity.windowManager.currentWindowMetrics.bounds.width()
        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            mAppInfo.activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
        return Size(widthPx, AppLovinSdkUtils.dpToPx(mAppInfo.activity, adaptiveAdSize.height))
    }

    val key: String?
        get() = adView?.adUnitId

    fun getAdView(): View? = adView

    /**
     * Both branches act through adView?, so this has no effect before a view is created or after
     * destroyBanner.
     */
    fun setBannerActive(isActive: Boolean) {
        Log.d(TAG, "setBannerActive:: isActive = $isActive")
        if (isActive) {
            startAutoRefresh()
        } else {
            stopAutoRefresh()
        }
    }

    fun setListener(listener: InternalBannerListener?) {
        Log.d(TAG, "setListener:: listener of class = ${listener?.javaClass?.simpleName ?: "null"}")
        this.listener = listener
    }

    /**
     * If no view exists and the key is null or empty, no view is created, so the deferred
     * adView?.loadAd() does nothing and no listener callback follows.
     */
    override fun loadAd(key: String?) {
        Log.d(TAG, "loadAd:: key = $key")
        createBannerAd(key)
        loadAmazonAd {
            adView?.loadAd()
        }
    }

    override fun isLoaded(): Boolean = loaded

    override fun maxAdFormat(): String = MaxAdFormat.BANNER.label

    /**
     * Returns an empty string rather than null when there is no view.
     */
    override fun maxAdUnitId(): String = adView?.adUnitId ?: ""

    override fun maxNetworkName(): String? = networkName

    /**
     * On every path the callback runs once. Either it runs directly, or it runs from one of the
     * Amazon success or failure handlers. The MAX load therefore never waits on Amazon more than
     * once.
     */
    private fun loadAmazonAd(callback: () -> Unit) {
        if (!this.isFirstLoad) {
            Log.d(TAG, "loadAmazonAd:: is not first load, doing nothing")
            callback()
            return
        } else this.isFirstLoad = false

        val isTablet = AppLovinSdkUtils.isTablet(mAppInfo.activity.applicationContext)
        // Tablets request the leader format and read amazonLeaderSlotId; phones use the banner
        // format and amazonBannerSlotId.
        val format = if (isTablet) MaxAdFormat.LEADER else MaxAdFormat.BANNER
        val amazonSlotId = if (isTablet) {
            additionalConfig?.optString("amazonLeaderSlotId", "")
        } else additionalConfig?.optString("amazonBannerSlotId", "")
        // A missing config or config key falls back to the empty default, so the MAX load still
        // runs, without Amazon data.
        if (amazonSlotId.isNullOrEmpty()) {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is null or empty")
            callback()
            return
        }
        Log.d(TAG, "loadAmazonAd:: amazonSlotId = $amazonSlotId")
        TTPAmazonBannerLoaderImpl().loadAd(mAppInfo.activity.applicationContext, amazonSlotId, format,
                this.consentData, object : DTBAdCallback {
            override fun onSuccess(adResponse: DTBAdResponse) {
                // adView is read again when the callback fires. If destroyBanner ran in between,
                // the response is dropped and the deferred load does nothing.
                adView?.setLocalExtraParameter("amazon_ad_response", adResponse)
                callback()
            }

            override fun onFailure(adError: AdError) {
                adView?.setLocalExtraParameter("amazon_ad_error", adError)
                callback()
            }
        })
    }

    private fun createBannerAd(key: String?) {
        // A view is built only when none exists and the key is usable, so repeated loadAd calls
        // reuse the first view and its ad unit id.
        if (adView == null && !key.isNullOrEmpty()) {
            Log.d(TAG, "createBannerAd:: key = $key")

            // Get the adaptive banner height.
            val heightDp = MaxAdFormat.BANNER.getAdaptiveSize(mAppInfo.activity).height
            val heightPx = AppLovinSdkUtils.dpToPx(mAppInfo.activity, heightDp)

            val adViewConfiguration = MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                    .build()
            // Inside apply, this refers to the MaxAdView, so the outer instance is kept to reach
            // this class's fields.
            val that = this
            adView = MaxAdView(key, adViewConfiguration).apply {
                // On each revenue event the network name and waterfall are stored, ILRD data
                // tagged with the ad's unit id goes to the listener, and the ad network and
                // Mintegral ROAS postback are updated.
                setRevenueListener { ad ->
                    that.networkName = ad.networkName
                    that.maxWaterfall = ad.waterfall
                    val ilrdData = that.createILRDData(ad).apply { this.adUnitId = ad.adUnitId }
                    that.listener?.onILRDDataReceived(ilrdData)
                    that.mAdNetwork = that.extractAdNetwork(ad)
                    that.mintegralROASDataPostback(ad)
                }

                setListener(object : MaxAdViewAdListener {

                    override fun onAdLoaded(ad: MaxAd) {
                        Log.d(TAG, "onAdLoaded:: key = ${adView?.adUnitId}")
                        loaded = true
                        // Refreshes the network and waterfall from the loaded ad before the
                        // listener receives the revenue value.
                        that.mAdNetwork = extractAdNetwork(ad)
                        that.maxWaterfall = ad.waterfall
                        that.listener?.onAdLoaded(ad.revenue)
                    }

                    override fun onAdDisplayed(ad: MaxAd) {
                        Log.d(TAG, "onAdDisplayed:: key = ${adView?.adUnitId}")
                        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider" +
                                ":onAdDisplayed:adNetwork=" + extractAdNetwork(ad))
                    }

                    override fun onAdHidden(ad: MaxAd) {
                        Log.d(TAG, "onAdHidden:: key = ${adView?.adUnitId}")
                        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider" +
                                ":onAdClosed:adNetwork=" + extractAdNetwork(ad))
                    }

                    override fun onAdClicked(ad: MaxAd) {
                        Log.d(TAG, "onAdClicked:: key = ${adView?.adUnitId}")
                        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider" +
                                ":onAdClicked:adNetwork=" + extractAdNetwork(ad))
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        Log.d(TAG, "onAdFailedToLoad:: key = ${adView?.adUnitId}")
                        loaded = false
                        // The network is reset to a fixed marker so later reporting does not carry
                        // over the network of an earlier ad.
                        that.mAdNetwork = "max-unknown"
                        listener?.onAdFailedToLoad(error.message)
                    }

                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

                    override fun onAdExpanded(ad: MaxAd) {}

                    override fun onAdCollapsed(ad: MaxAd) {}
                })
                // Full width, with a fixed pixel height taken from the adaptive height computed
                // above.
                layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        heightPx
                )
                setBackgroundColor(Color.BLACK)
            }
        } else if (adView != null) {
            Log.d(TAG, "createBannerAd:: ad is already created, doing nothing")
        } else {
            Log.d(TAG, "createBannerAd:: key is null or empty, doing nothing")
        }
    }

    fun startAutoRefresh() {
        Log.d(TAG, "startAutoRefresh::")
        adView?.startAutoRefresh()
    }

    fun stopAutoRefresh() {
        Log.d(TAG, "stopAutoRefresh::")
        // Set before stopping so MAX can pause auto refresh at once instead of after the current
        // cycle.
        adView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        adView?.stopAutoRefresh()
    }

    override val tag: String get() = TAG

    companion object {
        private const val TAG = "TTPBannerAdImpl"
    }
}
