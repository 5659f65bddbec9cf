package com.bradania.android.sdk.Room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A Wi-Fi access point (by BSSID) and the location it was seen at, as JSON. */
@Entity(tableName = "location_records")
public class LocationRecord {

    @PrimaryKey
    @NonNull
    public String bssid = "";

    public String locationJson;
}
