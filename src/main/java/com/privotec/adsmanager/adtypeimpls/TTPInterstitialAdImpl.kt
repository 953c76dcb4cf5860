/*
 * Wraps an AppLovin MAX interstitial behind the TTPInterstitialAd interface and can run an Amazon
 * bid before the MAX load. On the first load, loadAd goes through loadAmazonAd. When a slot id is
 * configured, loadAmazonAd asks TTPAmazonFullScreenAdLoader for a bid and hands the response or
 * error to loadMaxAd as a local extra parameter. Later loads go straight to loadMaxAd, which
 * replaces the held MaxInterstitialAd and attaches the shared listeners. Those listeners turn MAX
 * callbacks into calls on the single TTPInterstitialAdListener set through setAdListener. isLoaded
 * reads the current ad's readiness, and show posts showAd to the UI thread.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

import org.json.JSONObject

class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap),
    TTPInterstitialAd {

    companion object {
        const val TAG = "TTPInterstitialAdImpl"
    }

    private var mInterstitialAd: MaxInterstitialAd? = null
    var mInterstitialAdListener: TTPInterstitialAdListener? = null
    /**
     * Read once at construction; its amazonInterstitialSlotId entry decides whether the first load
     * takes the Amazon path.
     */
    private var additionalConfig: JSONObject = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
    private var globalConfig: JSONObject? = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")

    /**
     * Starts as "max" and is overwritten with the network name of each displayed ad;
     * maxNetworkName() returns whichever value is current.
     */
    private var maxNetworkName: String = "max"
    private val amazonInterstitialSlotIdKey = "amazonInterstitialSlotId"

    /**
     * Builds ILRD data from each paid impression and forwards it; nothing is sent while no
     * listener is set.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        mInterstitialAdListener?.onAdRevenuePaid(this, ilrdData)
    }

    protected val maxAdListener: MaxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // The winning network and waterfall are stored before the listener is told, so they
            // already hold this load's values when onLoaded runs.
            setMAdNetwork(extractAdNetwork(ad))
            setMMaxWaterfall(ad.waterfall)
            mInterstitialAdListener?.onLoaded(this@TTPInterstitialAdImpl, ad.revenue)
            // The same revenue value is reported twice, once with onLoaded and once on its own.
            mInterstitialAdListener?.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            maxNetworkName = ad.networkName
            mInterstitialAdListener?.onILRDDataReceived(this@TTPInterstitialAdImpl, ilrdData)
            mInterstitialAdListener?.onShown(this@TTPInterstitialAdImpl)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // A failed load has no winning ad, so the waterfall comes from the error and the
            // network is recorded as "max-unknown".
            setMMaxWaterfall(error.waterfall)
            setMAdNetwork("max-unknown")
            mInterstitialAdListener?.onFailedToLoad(
                this@TTPInterstitialAdImpl,
                error.message
            )
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            mInterstitialAdListener?.onShowFailed(error.message)
        }

        override fun onAdClicked(ad: MaxAd) {
            mInterstitialAdListener?.onClick(this@TTPInterstitialAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {
            mInterstitialAdListener?.onClosed(this@TTPInterstitialAdImpl)
        }
    }

    private fun loadAmazonAd(key : String) {
        // optString returns the empty default when the key is absent, so a missing key and an
        // empty value both take the direct MAX path.
        val amazonSlotId = additionalConfig.optString(amazonInterstitialSlotIdKey, "")
        if (amazonSlotId.isNotEmpty()) {
            Log.d(TAG, "loadAmazonAd:loadAmazonAd interAdUnitId = $amazonSlotId")
            TTPAmazonFullScreenAdLoader(amazonSlotId, globalConfig, getConsentData()).run {
                loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError?) {
                        Log.d(TAG, "loadAmazonAd:loadAmazonAd:onFailure error = $adError")
                        // A failed Amazon request still goes to MAX, carrying the error under the
                        // error key.
                        loadMaxAd(key, Pair("amazon_ad_error", adError))
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse?) {
                        Log.d(TAG, "loadAmazonAd:onSuccess")
                        // On success the bid response travels under its own key; each MAX load
                        // carries at most one of the two extras.
                        loadMaxAd(key, Pair("amazon_ad_response", dtbAdResponse))
                    }
                })
            }
        } else {
            // With no slot id configured, the MAX ad loads at once without any Amazon extra.
            loadMaxAd(key)
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
        }
    }

    private fun loadMaxAd(key: String, extras: Pair<String, Any?>? = null) {
        Log.d(TAG, "loadMaxAd:key=$key")
        // Each load destroys the previous MaxInterstitialAd and builds a new one, so isLoaded,
        // show and maxAdUnitId only ever see the latest request.
        mInterstitialAd?.destroy()
        mInterstitialAd = MaxInterstitialAd(key, mAppInfo.activity)
        mInterstitialAd?.apply {
            setListener(maxAdListener)
            setRevenueListener(maxAdRevenueListener)
            // Only the Amazon path passes extras; loads without them set no local parameter.
            extras?.let {
                setLocalExtraParameter(it.first, it.second)
            }
            loadAd()
        }
    }

    override fun isLoaded(): Boolean {
        // Returns false until the first MAX ad object exists.
        return mInterstitialAd?.isReady ?: false
    }

    override fun loadAd(key: String) {
        // The Amazon bid is only requested on the first load
        if (isFirstLoad()) {
            loadAmazonAd(key)
            // The flag is cleared as soon as the Amazon request starts, whatever its outcome, so
            // every later load skips Amazon.
            setFirstLoad(false)
        } else {
            loadMaxAd(key)
        }
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.INTERSTITIAL.label
    }

    override fun maxAdUnitId(): String? {
        return mInterstitialAd?.adUnitId
    }

    override fun maxNetworkName(): String {
        return maxNetworkName
    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    override fun show(activity: Activity) {
        // showAd is posted to the UI thread of mAppInfo.activity; if no ad has been created yet,
        // the posted block does nothing.
        mAppInfo.activity.runOnUiThread {
            mInterstitialAd?.showAd()
        }
    }
}
