/*
 * Public mutable holder for one level and count reading with its timestamp. The only constructor
 * overwrites the -1 field defaults.
 */
package com.bradania.android.sdk.data;

/**
 * Class for store signal strength samples
 */

public class SignalSample {

    public int level = -1;
    public int count = -1;
    public long timestamp;

    public SignalSample(int level, int count, long timestamp) {
        this.level = level;
        this.count = count;
        this.timestamp = timestamp;
    }
}
