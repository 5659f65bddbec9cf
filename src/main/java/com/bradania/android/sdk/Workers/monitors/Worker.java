package com.bradania.android.sdk.Workers.monitors;

import android.location.Location;

import org.json.JSONObject;

/**
 * A monitor that gathers samples and later writes them into a shared JSON report.
 */
public interface Worker {
    /**
     * Appends worker data to JSON object
     *
     * @param json         {@link JSONObject} to add data to
     * @param withLocation should worker append location data to the json object
     */
    void appendTo(final JSONObject json, final boolean withLocation);

    /**
     * Checks weather worker has it's data collected and ready
     * to dump
     *
     * @return true - is ready to dump data; false - is not ready, please dont dump
     */
    boolean hasData();

    /**
     * Release all resources, which this worker uses
     */
    void release();

    /**
     * Reset all counters to zero, all timers to -1
     */
    void reset();

    /**
     * Record sample
     *
     * @param loc sample's location
     */
    void recordSample(final Location loc);

    /**
     * Returns worker name
     *
     * @return worker name
     */
    String getName();

    /**
     * Prepare data.
     *
     * @param what  Represents what data to collect
     * @return {@link Object} of requested type
     */
    Object getData(final int what);

    /**
     * Returns current known {@link Location}
     *
     * @return known {@link Location}
     */
    Location getLocation();

    /**
     * Stops the worker and release all resources
     */
    void stop();

}
