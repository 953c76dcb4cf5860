/*
 * Holds one ad_history row in public fields that the DAO reads and writes directly. Boxed types
 * mark the columns that may be NULL, while adType, sessionNumber and timestamp are always set. The
 * index on adType and sessionNumber matches the DAO's history query.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A row of ad_history: an ad request and, once it has one, its response. A sentinel row has no request:
 * its response time is set and its fill is null.
 */
@Entity(tableName = "ad_history", indices = {@Index(value = {"adType", "sessionNumber"})})
public class AdHistoryRecord {
    @PrimaryKey
    public long id;
    /** The TTPAdType's ordinal. */
    public int adType;
    public long sessionNumber;
    public long timestamp;
    public Double requestCalculatedCpm;
    public Double requestAdUnitCpm;
    public String requestAdUnitKey;
    public Boolean responseFilled;
    public Double responseEcpm;
    public String responseAdNetwork;
    public Long responseTimestamp;
}
