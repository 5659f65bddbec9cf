/*
 * Holds one Event-table row. Tag, time, value and misc are set once by the constructor and only
 * read through getters, and misc may be null or empty.
 */
package com.lorderen.database;

public class EventRecord {
    private String tag;
    private long time;
    private String value;
    private String misc;

    public EventRecord(String tag, long time, String value, String misc) {
        this.tag = tag;
        this.time = time;
        this.value = value;
        this.misc = misc;
    }

    public String getTag() {
        return tag;
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public String getMisc() {
        return misc;
    }
}
