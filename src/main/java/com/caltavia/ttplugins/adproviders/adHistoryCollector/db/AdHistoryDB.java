/*
 * Declares the Room database that holds the ad_history table, at schema version 1 with no schema
 * export. build opens the database by a fixed file name on the application context, so the
 * caller's Context is not kept, and each call returns a new instance over the same file.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The ad history database. Room's compiler does not process it: AdHistoryDB_Impl is its generated code.
 */
@Database(entities = {AdHistoryRecord.class}, version = 1, exportSchema = false)
public abstract class AdHistoryDB extends RoomDatabase {
    private static final String NAME = "ad_history.db";

    public abstract AdHistoryDao getAdHistoryDao();

    /**
     * Opens the database. Main-thread queries are allowed because the ad code writes its rows from the
     * main thread and needs a request's row id at once.
     */
    public static AdHistoryDB build(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), AdHistoryDB.class, NAME)
                .allowMainThreadQueries()
                .build();
    }
}
