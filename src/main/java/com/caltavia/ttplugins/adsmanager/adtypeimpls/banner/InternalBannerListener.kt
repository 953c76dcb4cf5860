/*
 * Callbacks a banner ad uses to report each load's revenue, a failed load's message and each paid
 * impression's data.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

/** What a banner ad tells its manager about each of its loads and paid impressions. */
interface InternalBannerListener {
    fun onAdLoaded(revenue: Double)
    fun onAdFailedToLoad(message: String)
    fun onILRDDataReceived(data: TTPILRDData)
}
