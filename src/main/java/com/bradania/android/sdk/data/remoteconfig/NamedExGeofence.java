package com.bradania.android.sdk.data.remoteconfig;

/**
 * Adds a second name on top of the inherited id.
 */
public class NamedExGeofence extends ExGeofence {

    private String name;

    /**
     * The first argument becomes the inherited id, and the ssid argument is what getName returns.
     */
    public NamedExGeofence(String name, double latitude, double longitude, long radius, String ssid) {
        super(name, latitude, longitude, radius);
        this.name = ssid;
    }

    public String getName() {
        return name;
    }
}
