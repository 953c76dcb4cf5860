/*
 * Declares the ad history the floor algorithms consume. A request row is opened by trackAdRequest
 * and closed by trackAdResponse using the returned id. Sentinel rows are written by themselves,
 * and getHistory returns the current session's rows of one ad type as JSON for the algorithm
 * script.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONArray

/**
 * The ad history that the floor algorithms read: a row per ad request, completed by its response, and
 * sentinel rows (a floor-adjusted chain exhausted, or no floor for a dynamic unit), by ad type and session.
 */
interface TTPAdHistoryCollector {
    /** Writes a request row and returns its id, under which [trackAdResponse] writes the response. */
    fun trackAdRequest(type: TTPAdType, calculatedCPM: Double?, adUnitCPM: Double?, eventsAdUnitId: String): Long

    /**
     * rowId must be an id returned by trackAdRequest. bid and adNetwork default to null when left
     * out.
     */
    fun trackAdResponse(rowId: Long, didLoad: Boolean, bid: Double? = null, adNetwork: String? = null)

    /**
     * adUnitId defaults to null when left out.
     */
    fun trackSentinelData(type: TTPAdType, adUnitId: String? = null)

    /**
     * This session's rows of the ad type, oldest first: objects keyed by the ad_history column names,
     * null where a column is empty. A sentinel row has a responseTimestamp and a null responseFilled.
     */
    fun getHistory(type: TTPAdType): JSONArray
}
