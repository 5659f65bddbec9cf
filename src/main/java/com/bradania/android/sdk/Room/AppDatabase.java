/*
 * Gives the SDK one Room database per application context, built lazily by getInstance; its two
 * DAOs reach the counter and location tables.
 */
package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The SDK's own database: backed-up records and counters, and Wi-Fi locations. */
@Database(entities = {CounterRecord.class, LocationRecord.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;
    private static Context owner;

    public abstract CounterDao counterDao();

    public abstract LocationDao locationDao();

    public static synchronized AppDatabase getInstance(Context context) {
        // The owner check is by reference, so a call with another application context builds a new
        // instance over the same file and replaces the cached one.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "bradania_sdk.db")
                    .build();
        }
        return instance;
    }
}
