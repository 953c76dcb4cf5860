/*
 * Room database class for the ad_history table. It builds the SQLite open helper around an
 * AdHistoryOpenHelperDelegate, supplies an invalidation tracker that watches ad_history, and
 * lazily creates one shared AdHistoryDao. The static accessors are how the delegate, a separate
 * class, reads the callback list and hands back the opened connection and tracker setup on open.
 * clearAllTables empties the table off the main thread and then compacts the file.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdHistoryDB_Impl extends AdHistoryDB {

    /**
     * Volatile so the unlocked check in getAdHistoryDao sees a fully constructed DAO once another
     * thread has created it.
     */
    public volatile AdHistoryDao _adHistoryDao;

    // Accessors that let the open helper delegate reach protected RoomDatabase members.
    public static List getDropCallbacks(AdHistoryDB_Impl impl) {
        return impl.mCallbacks;
    }

    /**
     * Returns the same mCallbacks list as getDropCallbacks; the delegate tells events apart by
     * which Callback method it calls on each entry.
     */
    public static List getCreateCallbacks(AdHistoryDB_Impl impl) {
        return impl.mCallbacks;
    }

    public static List getOpenCallbacks(AdHistoryDB_Impl impl) {
        return impl.mCallbacks;
    }

    /**
     * Called by the delegate's onOpen before the invalidation tracker is set up on the same
     * connection.
     */
    public static void setDatabase(AdHistoryDB_Impl impl, SupportSQLiteDatabase _db) {
        impl.mDatabase = _db;
    }

    public static void setupInvalidationTracker(AdHistoryDB_Impl impl, SupportSQLiteDatabase _db) {
        impl.internalInitInvalidationTracker(_db);
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first string is the same identity hash that createAllTables writes into
        // room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new AdHistoryOpenHelperDelegate(this),
                "596f9859e813c3885aafaab149de62ac", "65dc392552eab5027b23ffd28b30a431");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory supplied in the configuration builds the real helper, opening the file named
        // by configuration.name.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so both maps stay empty and ad_history is the only
        // tracked table.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ad_history");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ad_history`");
            super.setTransactionSuccessful();
        } finally {
            // In finally, so a failed DELETE still ends the transaction and rolls it back.
            super.endTransaction();
            // The checkpoint flushes the WAL before VACUUM reclaims space; VACUUM is skipped while
            // an outer transaction is still open, since SQLite refuses it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // AdHistoryDao is registered with an empty list because it needs no type converters.
        _typeConvertersMap.put(AdHistoryDao.class, Collections.EMPTY_LIST);
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(
            @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public AdHistoryDao getAdHistoryDao() {
        // Fast path: after the first creation the DAO is returned without taking the lock.
        if (_adHistoryDao != null) {
            return _adHistoryDao;
        } else {
            synchronized(this) {
                if(_adHistoryDao == null) {
                    _adHistoryDao = new AdHistoryDao(this);
                }
                return _adHistoryDao;
            }
        }
    }
}
