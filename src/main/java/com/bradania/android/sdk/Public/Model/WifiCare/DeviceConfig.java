package com.bradania.android.sdk.Public.Model.WifiCare;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Wi-Fi care server's config for this device: the user's settings, the access points (BSSIDs)
 * the background test may run on, and a status (404 when the server holds no config). The
 * timestamp is set by the SDK when the config is downloaded.
 */
public class DeviceConfig {

    @SerializedName("Status")
    private Integer status;

    @SerializedName("Settings")
    private Settings settings;

    @SerializedName("BSSIDs")
    private List<String> bssids;

    @SerializedName("Timestamp")
    private long timestamp;

    public Integer getStatus() {
        return status;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<String> getBSSIDs() {
        return bssids;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
