/*
 * Mutable record of one sampling: an active flag, a timestamp and a list of attribute entries.
 */
package com.lorderen.RNMisc;

import java.util.ArrayList;
import java.util.List;

public class MusicSamplingModel {

    public boolean musicActive;
    /**
     * Starts as an empty list, so callers can add without a null check.
     */
    public List<MusicAttributes> musicAttributes = new ArrayList<MusicAttributes>();
    public long timeStamp;

    public static class MusicAttributes {
        public int usage;
        public int contentType;
        public int flags;
    }
}
