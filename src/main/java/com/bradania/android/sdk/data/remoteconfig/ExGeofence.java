/*
 * Holds a circular area as an id, a centre latitude and longitude, and a radius, all set through
 * the constructor and read through getters. NamedExGeofence extends it with a name.
 */
package com.bradania.android.sdk.data.remoteconfig;

/**
 * Plain holder, not read by Gson here.
 */
public class ExGeofence {

    private String id;
    private double latitude, longitude;
    private long radius;

    /**
     * Leaves id null and every number 0.
     */
    public ExGeofence() {
    }

    public ExGeofence(String id, double latitude, double longitude, long radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "ExGeofence{" +
                "id='" + id + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", radius=" + radius +
                '}';
    }
}
