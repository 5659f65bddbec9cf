/*
 * Looks up and stores one location per BSSID; because bssid is the primary key, insert replaces
 * any row already held for it.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface LocationDao {

    @Query("SELECT * FROM location_records WHERE bssid = :bssid LIMIT 1")
    LocationRecord findByBssid(String bssid);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LocationRecord record);
}
