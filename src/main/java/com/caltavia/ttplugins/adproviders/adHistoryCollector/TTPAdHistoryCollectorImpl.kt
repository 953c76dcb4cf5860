/*
 * Stores one row per ad request, fills in that row's response later by its row id, adds sentinel
 * rows, and returns the current session's rows of one type as JSON. trackAdRequest returns the id
 * that trackAdResponse needs, so each response must be reported with the id of its own request.
 * Every read and write goes to the database on the calling thread.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDB
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDao
import com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the ad history in the Room database, each row tagged with the ad type (its ordinal) and the
 * number of the current session.
 */
class TTPAdHistoryCollectorImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdHistoryCollector {

    /**
     * The activity only supplies a Context, since build opens the database with the application
     * context; each collector opens its own database instance.
     */
    private val dao: AdHistoryDao =
        AdHistoryDB.build(serviceMap.getService<TTPAppInfo>(TTPAppInfo::class.java).activity).adHistoryDao

    /**
     * Read on every use; without a session manager it is 0, so rows are written to session 0 and
     * read from session 0.
     */
    private val sessionNumber: Long
        get() = serviceMap.getService<TTPSessionMgr?>(TTPSessionMgr::class.java)?.sessionNumber ?: 0L

    override fun trackAdRequest(type: TTPAdType, calculatedCPM: Double?, adUnitCPM: Double?, eventsAdUnitId: String): Long =
        dao.insert(record(type).apply {
            requestCalculatedCpm = calculatedCPM
            requestAdUnitCpm = adUnitCPM
            requestAdUnitKey = eventsAdUnitId
        })

    override fun trackAdResponse(rowId: Long, didLoad: Boolean, bid: Double?, adNetwork: String?) {
        // The response time is taken now, separate from the request row's timestamp; an id that
        // matches no row updates nothing.
        dao.updateResponse(rowId, didLoad, bid, adNetwork, System.currentTimeMillis())
    }

    override fun trackSentinelData(type: TTPAdType, adUnitId: String?) {
        dao.insert(record(type).apply {
            requestAdUnitKey = adUnitId
            // Copies the same instant, so a sentinel's request time and response time are always
            // equal.
            responseTimestamp = timestamp
        })
    }

    /**
     * Only the session current at read time is returned; null columns become JSONObject.NULL so
     * every key is present, because putting a null would drop the key.
     */
    override fun getHistory(type: TTPAdType): JSONArray = JSONArray(dao.getRecords(type.ordinal, sessionNumber).map {
        JSONObject().put("id", it.id).put("adType", it.adType).put("sessionNumber", it.sessionNumber)
            .put("timestamp", it.timestamp)
            .put("requestCalculatedCpm", it.requestCalculatedCpm ?: JSONObject.NULL)
            .put("requestAdUnitCpm", it.requestAdUnitCpm ?: JSONObject.NULL)
            .put("requestAdUnitKey", it.requestAdUnitKey ?: JSONObject.NULL)
            .put("responseFilled", it.responseFilled ?: JSONObject.NULL)
            .put("responseEcpm", it.responseEcpm ?: JSONObject.NULL)
            .put("responseAdNetwork", it.responseAdNetwork ?: JSONObject.NULL)
            .put("responseTimestamp", it.responseTimestamp ?: JSONObject.NULL)
    })

    /**
     * Stores the enum ordinal, so reordering TTPAdType would change the meaning of rows that are
     * already stored.
     */
    private fun record(type: TTPAdType) = AdHistoryRecord().apply {
        adType = type.ordinal
        sessionNumber = this@TTPAdHistoryCollectorImpl.sessionNumber
        timestamp = System.currentTimeMillis()
    }
}
