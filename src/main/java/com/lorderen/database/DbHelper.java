/*
 * Stores time-stamped text records in one SQLite database with four tables. RunningApps and
 * AppSubmitData hold Time/Value pairs, Event adds Tag and Misc columns, and WifiInfo holds one row
 * per Wi-Fi snapshot. Callers get the shared instance from getInstance and must call open, which
 * fills mDatabase on a background thread; every insert, query and delete then works through that
 * handle. Most reads and deletes filter on a Time bound, inclusive unless noted, and bind all
 * values through ? placeholders. The private insertRecord overloads funnel every Time/Value insert
 * into one method that leaves unset columns NULL.
 */
package com.lorderen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.lorderen.Utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * Created lazily by getInstance and shared by every caller; open() reads this field rather
     * than this, which is the same object.
     */
    private static DbHelper instance;

    /**
     * Id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it
     * out, as insertRecord does.
     */
    private static final String SQL_CREATE_RUNNING_APP_TABLE =
            "CREATE TABLE RunningApps (" +
                    "Id INTEGER PRIMARY KEY," +
                    "Time INTEGER," +
                    "Value TEXT" +
                    ")";

    private static final String SQL_CREATE_APP_SUBMIT_DATA_TABLE =
            "CREATE TABLE AppSubmitData (" +
                    "Id INTEGER PRIMARY KEY," +
                    "Time INTEGER," +
                    "Value TEXT" +
                    ")";


    /**
     * Tag and Misc are optional: insertRecord leaves them NULL when given null (or an empty tag),
     * and every Event query and delete matches on Tag.
     */
    private static final String SQL_CREATE_EVENT_TABLE =
            "CREATE TABLE Event (" +
                    "Id INTEGER PRIMARY KEY," +
                    "Tag TEXT, " +
                    "Time INTEGER, " +
                    "Value TEXT, " +
                    "Misc TEXT" +
                    ")";

    /**
     * Column order matters: getWifiInfoRecordWithinRange reads every column by index 0 to 6, in
     * exactly this order.
     */
    private static final String SQL_CREATE_WIFI_INFO_TABLE =
            "CREATE TABLE WifiInfo (" +
                    "Id INTEGER PRIMARY KEY," +
                    "SSID TEXT, " +
                    "IPAddress TEXT, " +
                    "Time INTEGER, " +
                    "WifiProviderName TEXT, " +
                    "WifiStrength TEXT, " +
                    "WifiConnected TEXT" +
                    ")";

    private static final String SQL_DELETE_RUNNING_APP_TABLE =
            "DROP TABLE IF EXISTS RunningApps";

    private static final String SQL_DELETE_APP_SUBMIT_DATA_TABLE =
            "DROP TABLE IF EXISTS AppSubmitData";

    private static final String SQL_DELETE_EVENT_TABLE =
            "DROP TABLE IF EXISTS Event";

    private static final String SQL_DELETE_WIFI_INFO_TABLE =
            "DROP TABLE IF EXISTS WifiInfo";

    /**
     * Null until the background task started by open() has run. Methods that use it without a null
     * check need that task finished first.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Synchronized so that two threads can't each build an instance. The context passed on the
     * first call is the one kept.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (null == instance) {
            instance = new DbHelper(context);
        }

        return instance;
    }

    private DbHelper(Context context) {
        // Version 1; raising this number makes onUpgrade run on existing databases.
        super(context, "harrisxNative.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_RUNNING_APP_TABLE);
        db.execSQL(SQL_CREATE_APP_SUBMIT_DATA_TABLE);
        db.execSQL(SQL_CREATE_EVENT_TABLE);
        db.execSQL(SQL_CREATE_WIFI_INFO_TABLE);
    }

    /**
     * Drops all four tables and rebuilds them, so every stored record is lost on any version
     * change.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_RUNNING_APP_TABLE);
        db.execSQL(SQL_DELETE_APP_SUBMIT_DATA_TABLE);
        db.execSQL(SQL_DELETE_EVENT_TABLE);
        db.execSQL(SQL_DELETE_WIFI_INFO_TABLE);
        onCreate(db);
    }

    public void open() {
        // Opening runs on AsyncTask's shared executor, so this returns before mDatabase is set. A
        // caller that queries at once may still find it null.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mDatabase = instance.getWritableDatabase();
                Utils.d(TAG, "Database opened.");
            }
        });
    }

    /**
     * Both bounds are inclusive. For example, 100 to 200 returns Values whose Time is 100, 150 or
     * 200, in no set order since there is no ORDER BY.
     */
    public List<String> getRunningAppsWithinRange(long startTime, long endTime) {
        List<String> appList = new ArrayList<>();

        String[] projection = { "Value" };
        String selection = "Time >= ? and Time <= ?";
        String[] conditions = new String[] {
                Long.toString(startTime),
                Long.toString(endTime)
        };

        Cursor cursor = mDatabase.query("RunningApps", projection, selection, conditions, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                appList.add(cursor.getString(0));
            }

            cursor.close();
        }
        return appList;
    }

    public void insertRunningAppsRecord(long time, String value) {
        insertRecord("RunningApps", time, value);
    }

    /**
     * Uses the same inclusive bounds as getRunningAppsWithinRange, so reading and then clearing
     * one range affect the same rows unless an insert falls in between.
     */
    public void clearAppRecordWithinRange(long startTime, long endTime) {
        String selection = "Time >= ? and Time <= ?";
        String[] conditions = new String[] {
                Long.toString(startTime),
                Long.toString(endTime)
        };
        mDatabase.delete("RunningApps", selection, conditions);
    }

    /**
     * The upper bound is inclusive: a row stamped exactly at time is returned, and
     * clearSubmitDataRecordsBeforeTime with the same time deletes it too.
     */
    public List<String> getAllSubmitDataBeforeTime(long time) {
        List<String> dataList = new ArrayList<>();

        String[] projection = { "Value" };
        String selection = "Time <= ?";
        String[] conditions = new String[] {
                Long.toString(time)
        };

        Cursor cursor = mDatabase.query("AppSubmitData", projection, selection, conditions, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dataList.add(cursor.getString(0));
            }

            cursor.close();
        }
        return dataList;
    }

    public void insertSubmitDataRecord(long time, String value) {
        insertRecord("AppSubmitData", time, value);
    }

    public void clearSubmitDataRecordsBeforeTime(long time) {
        String selection = "Time <= ?";
        String[] conditions = new String[] {
                Long.toString(time)
        };
        mDatabase.delete("AppSubmitData", selection, conditions);
    }

    /**
     * Passes a null misc, so the Misc column stays NULL for this row.
     */
    public void insertEventRecord(String tag, long time, String value) {
        insertEventRecord(tag, time, value, null);
    }

    public void insertEventRecord(String tag, long time, String value, String misc) {
        insertRecord("Event", tag, time, value, misc);
    }

    public void clearEventRecordBeforeTime(String tag, long time) {
        // Time comes first in args because its ? comes first in the clause; placeholders bind by
        // position.
        String sql = "Time <= ? AND Tag = ?";
        String[] args = new String[] {
                Long.toString(time),
                tag
        };
        mDatabase.delete("Event", sql, args);
    }

    /**
     * Clear all the tag related data that happened before the timeline.
     * @param tags Array of tags.
     * @param time time
     */
    public void clearEventRecordBeforeTime(String[] tags, long time) {
        // Builds one ? per tag, so three tags give "?,?,?" and the tag strings are bound as
        // values, not pasted into the SQL.
        StringBuilder inClauseBuilder = new StringBuilder();
        for(int i = 0; i < tags.length; i++) {
            if(0 != i) {
                inClauseBuilder.append(",");
            }
            inClauseBuilder.append("?");
        }

        // Tags fill the IN placeholders in order, and time goes last to match the trailing Time <=
        // ?.
        List<String> args = new ArrayList<>(Arrays.asList(tags));
        args.add(Long.toString(time));

        String sql = "Tag in (" + inClauseBuilder.toString() + ") AND Time <= ?";
        String[] conditions = args.toArray(new String[args.size()]);
        mDatabase.delete("Event", sql, conditions);
    }

    /**
     * Clear the records of a tag that happened before the timeline, leaving the last one of them.
     * @param tag Event tag.
     * @param time time
     */
    public void clearEventRecordBeforeTimeButLeaveLastRecord(String tag, long time) {
        // Stays 0 when no earlier record exists, which skips the delete below. A record stamped at
        // 0 is treated the same as none.
        long timeOfSecondLastRecord = 0;

        // Get the second last record by time.
        Cursor cursor = mDatabase.query("Event", new String[]{"Time"}, "Time < ? AND Tag = ?",
                new String[]{Long.toString(time), tag}, null, null, "Time DESC", "1");
        // The query above returns at most one row: the newest record of this tag stamped strictly
        // before time (Time DESC, LIMIT 1). That record is the one kept.
        if(null != cursor) {
            while(cursor.moveToNext()) {
                // Get the second record time before time.
                timeOfSecondLastRecord = cursor.getLong(0);
            }
            cursor.close();
        }

        // Delete the records before the second last record of time.
        if(timeOfSecondLastRecord > 0) {
            // Deletes only rows older than the kept record. For example, records at 10, 20 and 30
            // with time 25 find 20 and delete 10, keeping 20 and 30; rows with the same Time as
            // the kept one survive too.
            mDatabase.delete("Event", "Time < ? AND Tag = ?", new String[]{Long.toString(timeOfSecondLastRecord), tag});
        }
    }

    /**
     * Clear all the data related to a specified tag.
     * @param tag Event tag.
     */
    public void clearEventRecordWithTag(String tag) {
        // Unlike most methods here, this one does nothing when open() hasn't finished yet.
        if(null != mDatabase) {
            String sql = "Tag = ?";
            String[] args = new String[]{tag};
            mDatabase.delete("Event", sql, args);
        }
    }

    public void clearEventRecordsWithinRange(String tag, long startTime, long endTime) {
        String selection = "Tag = ? and Time >= ? and Time <= ?";
        String[] conditions = new String[] {
                tag,
                Long.toString(startTime),
                Long.toString(endTime)
        };
        mDatabase.delete("Event", selection, conditions);
    }

    public String getEventRecordWithTag(String tag) {
        String recordVal = null;

        String[] projection = { "Value" };
        String selection = "Tag = ?";
        String[] args = new String[] {
                tag
        };

        Cursor cursor = mDatabase.query("Event", projection, selection, args, null, null, null);
        if (cursor != null) {
            // Returns the Value of the first row the cursor yields. With no ORDER BY, which row
            // that is isn't defined when several share the tag; the result is null when none
            // match.
            while (cursor.moveToNext()) {
                recordVal = cursor.getString(0);
                break;
            }
            cursor.close();
        }
        return recordVal;
    }

    /**
     * Inclusive of time. Each record reuses the given tag instead of reading it back, and its misc
     * may be null.
     */
    public List<EventRecord> getEventRecordsBeforeTime(String tag, long time) {
        List<EventRecord> recordList = new ArrayList<>();

        String[] projection = { "Time", "Value", "Misc" };
        String selection = "Tag = ? AND Time <= ?";
        String[] args = new String[] {
                tag,
                Long.toString(time)
        };

        Cursor cursor = mDatabase.query("Event", projection, selection, args, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord(tag, cursor.getLong(0), cursor.getString(1), cursor.getString(2));
                recordList.add(record);
            }
            cursor.close();
        }
        return recordList;
    }

    public EventRecord getLastEventRecordBeforeTime(String tag, long time) {
        // Queries only when mDatabase is set and open; otherwise it returns null, the same result
        // as when no record matches.
        if(null != mDatabase && (null == mDatabase || mDatabase.isOpen())) {
            EventRecord eventRecord = null;

            String[] projection = {"Time", "Value"};
            String selection = "Tag = ? AND Time <= ?";
            String[] args = new String[] {
                    tag,
                    Long.toString(time)
            };

            // Time DESC with LIMIT 1 picks the newest record at or before time. Misc is filled
            // with an empty string because it isn't selected.
            Cursor cursor = mDatabase.query("Event", projection, selection, args, null, null, "Time DESC", "1");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    eventRecord = new EventRecord(tag, cursor.getLong(0), cursor.getString(1), "");
                }
                cursor.close();
            }

            return eventRecord;
        }else{
            return null;
        }
    }

    public List<EventRecord> getEventRecordsBeforeTime(String[] tags, long time) {
        List<EventRecord> recordList = new ArrayList<>();

        // Conditions list the tags and then time, matching the placeholder order of the selection
        // built below.
        List<String> args = new ArrayList<>(Arrays.asList(tags));
        args.add(Long.toString(time));

        String[] conditions = args.toArray(new String[args.size()]);

        StringBuilder inClauseBuilder = new StringBuilder();
        for(int i = 0; i < tags.length; i++) {
            if(0 != i) {
                inClauseBuilder.append(",");
            }
            inClauseBuilder.append("?");
        }

        String[] projection = { "Tag", "Time", "Value", "Misc" };
        String selection = "Tag in (" + inClauseBuilder.toString() + ")" + " AND Time <= ?";

        Cursor cursor = mDatabase.query("Event", projection, selection, conditions, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Tag is read from the row here because several tags can match.
                EventRecord record = new EventRecord(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3));
                recordList.add(record);
            }
            cursor.close();
        }
        return recordList;
    }

    public List<EventRecord> getEventRecordsWithinRange(String tag, long time, int durationInSeconds) {
        List<EventRecord> recordList = new ArrayList<>();

        String[] projection = { "Time", "Value", "Misc" };
        String selection = "Tag = ? AND Time <= ? AND Time >= ?";
        // The window is [time - durationInSeconds, time], both ends inclusive. The duration is
        // subtracted straight from time, so both must use the same unit; for example, time 1000
        // with 60 gives 940 to 1000.
        String[] args = new String[] {
                tag,
                Long.toString(time),
                Long.toString(time - durationInSeconds)
        };

        Cursor cursor = mDatabase.query("Event", projection, selection, args, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord(tag, cursor.getLong(0), cursor.getString(1), cursor.getString(2));
                recordList.add(record);
            }
            cursor.close();
        }
        return recordList;
    }

    public List<EventRecord> getEventRecordsWithinMultiRanges(String tag, Map<Long, Long> timeRanges) {
        List<EventRecord> recordList = new ArrayList<>();


        List<String> argList = new ArrayList<>();

        StringBuilder conditionBuilder = new StringBuilder();
        boolean firstRange = true;

        argList.add(tag);
        // With more than one range the OR chain is wrapped in parentheses because AND binds
        // tighter than OR; without them, Tag = ? would limit only the first range. Two ranges give
        // Tag = ? AND ((Time >= ? AND Time <= ?) OR (Time >= ? AND Time <= ?)).
        if(timeRanges.size() > 1) {
            conditionBuilder.append("(");
        }
        // Each entry is a start-to-end pair, both inclusive. Its two args are added in the same
        // pass as its clause, so the args follow clause order whatever order the map iterates in.
        for(Map.Entry<Long, Long> range : timeRanges.entrySet()) {
            if(firstRange) {
                firstRange = false;
            }else{
                conditionBuilder.append(" OR ");
            }

            conditionBuilder.append("(Time >= ? AND Time <= ?)");

            argList.add(Long.toString(range.getKey()));
            argList.add(Long.toString(range.getValue()));
        }
        if(timeRanges.size() > 1) {
            conditionBuilder.append(")");
        }

        String[] projection = { "Time", "Value", "Misc" };
        String selection = "Tag = ? AND " + conditionBuilder.toString();
        String[] args = argList.toArray(new String[argList.size()]);

        Cursor cursor = mDatabase.query("Event", projection, selection, args, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord(tag, cursor.getLong(0), cursor.getString(1), cursor.getString(2));
                recordList.add(record);
            }
            cursor.close();
        }
        return recordList;
    }

    /**
     * Get all the tagged data that happened within a certain number of seconds by time.
     * @param tags Array of tags.
     * @param time time
     * @param durationInSeconds Duration in seconds.
     * @return records within a certain number of seconds.
     */
    public List<EventRecord> getEventRecordsWithinRange(String[] tags, long time, int durationInSeconds) {
        List<EventRecord> recordList = new ArrayList<>();

        // Args run tags, then time, then time minus duration, matching IN (...), Time <= ? and
        // Time >= ? in that order. For example, tags {a, b}, time 1000 and 60 give a, b, 1000,
        // 940.
        List<String> args = new ArrayList<>(Arrays.asList(tags));
        args.add(Long.toString(time));
        args.add(Long.toString(time - durationInSeconds));

        String[] conditions = args.toArray(new String[args.size()]);

        StringBuilder inClauseBuilder = new StringBuilder();
        for(int i = 0; i < tags.length; i++) {
            if(0 != i) {
                inClauseBuilder.append(",");
            }
            inClauseBuilder.append("?");
        }

        String[] projection = { "Tag", "Time", "Value", "Misc" };
        String selection = "Tag in (" + inClauseBuilder.toString() + ")" + " AND Time <= ?" + " AND Time >= ?";

        Cursor cursor = mDatabase.query("Event", projection, selection, conditions, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3));
                recordList.add(record);
            }
            cursor.close();
        }
        return recordList;
    }

    /**
     * Used for RunningApps and AppSubmitData, which have no Tag column; the null tag keeps
     * insertRecord from putting one.
     */
    private void insertRecord(String tableName, long time, String value) {
        insertRecord(tableName, null, time, value);
    }

    private void insertRecord(String tableName, String tag, long time, String value) {
        insertRecord(tableName, tag, time, value, null);
    }

    private void insertRecord(String tableName, String tag, long time, String value, String misc) {
        ContentValues values = new ContentValues();
        // Skips a null or empty tag and a null value or misc, leaving those columns NULL. Id is
        // left out so SQLite assigns it.
        if(null != tag && !tag.isEmpty()) {
            values.put("Tag", tag);
        }
        values.put("Time", time);
        if(null != value) {
            values.put("Value", value);
        }
        if(null != misc) {
            values.put("Misc", misc);
        }

        long newRowId;
        // insert returns the new row id, or -1 if the insert failed. Either way the value is only
        // logged.
        newRowId = mDatabase.insert(tableName, null, values);

        String msg = "Inserted the record. Id: " + newRowId + ", time: " + time + ", value " + (null != value ? value : "") +
                ", tag: " + (null != tag ? tag : "");

        Utils.d(TAG, msg);
    }

    /**
     * Returns the new row id, -1 from a failed insert, or 0 when an exception is caught and
     * logged.
     */
    public long insertWifiInfoRecord(WifiInfoRecord wifiInfoRecord) {
        try {
            ContentValues values = new ContentValues();
            values.put("SSID", wifiInfoRecord.getSsid());
            values.put("IPAddress", wifiInfoRecord.getIp());
            values.put("Time", wifiInfoRecord.getTime());
            values.put("WifiProviderName", wifiInfoRecord.getProvider());
            values.put("WifiStrength", wifiInfoRecord.getStrength());
            values.put("WifiConnected", wifiInfoRecord.getConnected());

            return mDatabase.insert("WifiInfo", null, values);
        } catch (Exception e) {
            Utils.e(TAG, "insertWifiInfoRecord", e);
        }
        return 0;
    }

    public List<WifiInfoRecord> getWifiInfoRecordWithinRange(long startTime, long endTime) {
        List<WifiInfoRecord> wifiInfoRecordList = new ArrayList<>();

        try {
            List<String> argList = new ArrayList<>();
            // endTime is added first because the clause tests Time <= ? before Time >= ?.
            argList.add(Long.toString(endTime));
            argList.add(Long.toString(startTime));

            String[] args = argList.toArray(new String[argList.size()]);

            // A null projection selects all columns in table order, which the index reads below
            // rely on.
            Cursor cursor = mDatabase.query("WifiInfo", null, "Time <= ? AND Time >= ?", args, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String ssId = cursor.getString(1);
                    String ip = cursor.getString(2);
                    long time = cursor.getLong(3);
                    String provider = cursor.getString(4);
                    String strength = cursor.getString(5);
                    String connected = cursor.getString(6);

                    WifiInfoRecord wifiInfoRecord = new WifiInfoRecord(id, ssId, ip, time, provider, strength, connected);
                    wifiInfoRecordList.add(wifiInfoRecord);
                }

                cursor.close();
            }
        } catch (Exception e) {
            // The error is logged, and the records read so far are returned, which may be none.
            Utils.e(TAG, "getWifiInfoRecordWithinRange", e);
        }
        return wifiInfoRecordList;
    }

    /**
     * Uses the same inclusive bounds as getWifiInfoRecordWithinRange, so reading and clearing one
     * range cover the same rows.
     */
    public void clearWifiInfoWithinRange(long startTime, long endTime) {
        String selection = "Time >= ? and Time <= ?";
        String[] conditions = new String[]{
                Long.toString(startTime),
                Long.toString(endTime)
        };
        mDatabase.delete("WifiInfo", selection, conditions);
    }
}
