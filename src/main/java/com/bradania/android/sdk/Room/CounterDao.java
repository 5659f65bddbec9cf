/*
 * Reads and deletes the queued rows of counter_records: all rows in time order, rows older than a
 * cutoff, and the single rows named debugCounters and logLastInternetTestResult.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CounterDao {

    @Insert
    void insert(CounterRecord... records);

    @Delete
    void delete(CounterRecord... records);

    @Query("SELECT * FROM counter_records ORDER BY timestamp")
    List<CounterRecord> getAll();

    @Query("DELETE FROM counter_records")
    void deleteAll();

    /**
     * The comparison is strict, so a row whose timestamp equals time is kept; time must be in the
     * same unit as the stored timestamps.
     */
    @Query("DELETE FROM counter_records WHERE timestamp < :time")
    void deleteOlderThan(long time);

    @Query("SELECT * FROM counter_records WHERE name = 'debugCounters' LIMIT 1")
    CounterRecord getDebugCounters();

    @Query("DELETE FROM counter_records WHERE name = 'debugCounters'")
    void deleteDebugCounters();

    /** The last speed-test result kept by the speed test runner. */
    @Query("SELECT * FROM counter_records WHERE name = 'logLastInternetTestResult' ORDER BY timestamp DESC LIMIT 1")
    CounterRecord getLastRecord();
}
