/*
 * Runs hand-written SQL for the ad_history table over a RoomDatabase. insert binds every column
 * except id, updateResponse fills the four response columns of one row, and getRecords maps one
 * type's rows in a session back into records. Nullable columns round-trip through SQLite NULL, so
 * an unset response reads back as null rather than zero. Every call compiles its statement anew
 * and runs synchronously.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes ad_history rows. */
public class AdHistoryDao {
    private final RoomDatabase mDb;

    public AdHistoryDao(RoomDatabase db) {
        mDb = db;
    }

    /** Writes the row (a request or a sentinel) and returns the id SQLite gave it. */
    public long insert(AdHistoryRecord r) {
        // id is left out so SQLite assigns it; executeInsert returns that assigned id.
        SupportSQLiteStatement st = mDb.compileStatement("INSERT INTO `ad_history` (`adType`,`sessionNumber`,"
                + "`timestamp`,`requestCalculatedCpm`,`requestAdUnitCpm`,`requestAdUnitKey`,`responseFilled`,"
                + "`responseEcpm`,`responseAdNetwork`,`responseTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)");
        // The values must follow the column list above exactly, since binding is by position.
        bind(st, r.adType, r.sessionNumber, r.timestamp, r.requestCalculatedCpm, r.requestAdUnitCpm,
                r.requestAdUnitKey, r.responseFilled, r.responseEcpm, r.responseAdNetwork, r.responseTimestamp);
        return st.executeInsert();
    }

    /** Writes the response of the request row [id]. */
    public void updateResponse(long id, boolean filled, Double ecpm, String adNetwork, long timestamp) {
        SupportSQLiteStatement st = mDb.compileStatement("UPDATE `ad_history` SET `responseFilled` = ?,"
                + " `responseEcpm` = ?, `responseAdNetwork` = ?, `responseTimestamp` = ? WHERE `id` = ?");
        // Binding is by position: filled, ecpm, network and timestamp fill the SET placeholders
        // and id fills the WHERE; the boolean is stored as 1 or 0.
        bind(st, filled, ecpm, adNetwork, timestamp, id);
        st.executeUpdateDelete();
    }

    /** The rows of an ad type in a session, oldest first. */
    public List<AdHistoryRecord> getRecords(int adType, long sessionNumber) {
        List<AdHistoryRecord> records = new ArrayList<>();
        // try-with-resources closes the cursor even if a column lookup throws; ordering by id
        // gives insertion order.
        try (Cursor c = mDb.query(new SimpleSQLiteQuery("SELECT * FROM `ad_history` WHERE `adType` = ?"
                + " AND `sessionNumber` = ? ORDER BY `id`", new Object[]{adType, sessionNumber}))) {
            while (c.moveToNext()) {
                AdHistoryRecord r = new AdHistoryRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.adType = c.getInt(c.getColumnIndexOrThrow("adType"));
                r.sessionNumber = c.getLong(c.getColumnIndexOrThrow("sessionNumber"));
                r.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
                r.requestCalculatedCpm = real(c, "requestCalculatedCpm");
                r.requestAdUnitCpm = real(c, "requestAdUnitCpm");
                r.requestAdUnitKey = c.getString(c.getColumnIndexOrThrow("requestAdUnitKey"));
                Long filled = integer(c, "responseFilled");
                // NULL stays null and any nonzero value is true, so a stored 1 reads as true and a
                // stored 0 as false.
                r.responseFilled = filled == null ? null : filled != 0;
                r.responseEcpm = real(c, "responseEcpm");
                r.responseAdNetwork = c.getString(c.getColumnIndexOrThrow("responseAdNetwork"));
                r.responseTimestamp = integer(c, "responseTimestamp");
                records.add(r);
            }
        }
        return records;
    }

    /**
     * The isNull check keeps a NULL column from reading back as 0.0.
     */
    private static Double real(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getDouble(i);
    }

    private static Long integer(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getLong(i);
    }

    /**
     * Values bind to placeholders 1, 2, 3… in the order given, and a null value binds SQL NULL.
     */
    private static void bind(SupportSQLiteProgram st, Object... values) {
        SimpleSQLiteQuery.bind(st, values);
    }
}
