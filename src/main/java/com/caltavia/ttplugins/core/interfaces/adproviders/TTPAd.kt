/*
 * Describes a mediated ad: its network, adapter responses, mediation group and A/B test names, and
 * MAX-specific names.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import android.util.Pair

/** A mediated ad as the providers and the event tracker read it. */
interface TTPAd {
    val adNetwork: String
    /**
     * Each pair holds a String and a Long; the list may be null.
     */
    val adapterResponseInfo: List<Pair<String, Long>>?
    val adSourceInstanceId: String?
    val mediationGroupName: String?
    val mediationAbTestName: String?
    val abTestVariantName: String
    fun maxNetworkName(): String?
    fun maxAdUnitId(): String?
    fun maxAdFormat(): String?
}
