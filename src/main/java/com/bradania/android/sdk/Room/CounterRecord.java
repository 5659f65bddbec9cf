package com.bradania.android.sdk.Room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored row: a kind ({@code name}, e.g. "logS", "debugCounters") and its body ({@code data}),
 * kept until BackupWorker has sent it.
 */
@Entity(tableName = "counter_records")
public class CounterRecord {

    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "timestamp")
    public long timestamp;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "data")
    public String data;
}
