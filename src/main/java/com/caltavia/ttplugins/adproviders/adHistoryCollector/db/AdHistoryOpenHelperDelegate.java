/*
 * Callbacks that RoomOpenHelper runs to create, drop, open and validate version 1 of the
 * ad_history schema. createAllTables writes the table, its composite index on adType and
 * sessionNumber, and the room_master_table identity row. onValidateSchema rebuilds that same
 * layout as TableInfo and compares it with what SQLite reports. dropAllTables, onCreate and onOpen
 * each pass the event on to the RoomDatabase callbacks that AdHistoryDB_Impl exposes, and onOpen
 * first hands the connection back to that database.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AdHistoryOpenHelperDelegate extends RoomOpenHelper.Delegate {

    /**
     * The database whose callback list is notified and whose connection and invalidation tracker
     * are set on open.
     */
    public final AdHistoryDB_Impl database;

    public AdHistoryOpenHelperDelegate(AdHistoryDB_Impl database) {
        // 1 is the schema version; a table change has to update this, createAllTables and
        // onValidateSchema together, or validation fails.
        super(1);
        this.database = database;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        // Only id, adType, sessionNumber and timestamp are NOT NULL; the request and response
        // columns accept null, so a row can exist before any response data is stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ad_history` (`id` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `sessionNumber` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `requestCalculatedCpm` REAL, `requestAdUnitCpm` REAL, `requestAdUnitKey` TEXT, `responseFilled` INTEGER, `responseEcpm` REAL, `responseAdNetwork` TEXT, `responseTimestamp` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ad_history_adType_sessionNumber` ON `ad_history` (`adType`, `sessionNumber`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 together with INSERT OR REPLACE keeps a single identity row, which is
        // overwritten rather than duplicated on each create.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '596f9859e813c3885aafaab149de62ac')");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the table also drops its index, so no separate DROP INDEX is needed.
        _db.execSQL("DROP TABLE IF EXISTS `ad_history`");

        List<RoomDatabase.Callback> callbacks = AdHistoryDB_Impl.getDropCallbacks(database);
        if (callbacks != null) {
            for (RoomDatabase.Callback callback: callbacks) {
                // Callbacks are told of the destructive migration only after the table is gone.
                callback.onDestructiveMigration(_db);
            }
        }
    }

    @Override
    public void onCreate(SupportSQLiteDatabase _db) {
        List<RoomDatabase.Callback> callbacks = AdHistoryDB_Impl.getCreateCallbacks(database);
        if (callbacks != null) {
            for (RoomDatabase.Callback callback: callbacks) {
                callback.onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        // The connection and tracker are set before the callbacks run, so any callback that uses
        // the database sees it already open.
        AdHistoryDB_Impl.setDatabase(database, _db);
        AdHistoryDB_Impl.setupInvalidationTracker(database, _db);

        List<RoomDatabase.Callback> callbacks = AdHistoryDB_Impl.getOpenCallbacks(database);
        if (callbacks != null) {
            for (RoomDatabase.Callback callback: callbacks) {
                callback.onOpen(_db);
            }
        }
    }

    @Override
    public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
    }

    @Override
    public void onPostMigrate(SupportSQLiteDatabase _db) {
        // nop
    }

    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Eleven columns, matching createAllTables; the fourth Column argument is the primary key
        // position, 1 only for id and 0 for all others.
        final HashMap<String, TableInfo.Column> _columnsAdHistory = new HashMap<String, TableInfo.Column>(11);
        _columnsAdHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("adType", new TableInfo.Column("adType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("sessionNumber", new TableInfo.Column("sessionNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("requestCalculatedCpm", new TableInfo.Column("requestCalculatedCpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("requestAdUnitCpm", new TableInfo.Column("requestAdUnitCpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("requestAdUnitKey", new TableInfo.Column("requestAdUnitKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseFilled", new TableInfo.Column("responseFilled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseEcpm", new TableInfo.Column("responseEcpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseAdNetwork", new TableInfo.Column("responseAdNetwork", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseTimestamp", new TableInfo.Column("responseTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdHistory = new HashSet<TableInfo.Index>(1);
        // The name, non-unique flag, column order and ASC orders must all match the live index
        // exactly, or the equals check below fails.
        _indicesAdHistory.add(new TableInfo.Index("index_ad_history_adType_sessionNumber", false, Arrays.asList("adType", "sessionNumber"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAdHistory = new TableInfo("ad_history", _columnsAdHistory, _foreignKeysAdHistory, _indicesAdHistory);
        // Reads the columns, foreign keys and indices that SQLite actually holds for ad_history.
        final TableInfo _existingAdHistory = TableInfo.read(_db, "ad_history");
        // Any difference produces an invalid result whose message shows the expected and the found
        // layout side by side.
        if (!_infoAdHistory.equals(_existingAdHistory)) {
            return new RoomOpenHelper.ValidationResult(false, "ad_history(com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord).\n"
                    + " Expected:\n" + _infoAdHistory + "\n"
                    + " Found:\n" + _existingAdHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
