/*
 * Forwards one ad-ready report to the given provider and keeps no state, so calls need no order;
 * the provider's last two parameters are always passed as null.
 */
package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

/** The ad-ready event of a load made with no floor or ad-unit CPM. */
object AdEventReporter {
    fun sendAdReadyEvent(
        adProvider: TTPAdProviderImpl,
        isReady: Boolean,
        adNetwork: String,
        adType: TTPAdType,
        ad: TTPAd,
        revenue: Double?,
        error: String?,
        adUnitId: String?
    ) {
        // Arguments pass through in their own order, with the two nulls after adUnitId.
        adProvider.sendAdReadyEvent(isReady, adNetwork, adType, ad, revenue, error, adUnitId, null, null)
    }
}
