package com.bradania.android.sdk.Public.Model.WifiCare;

import com.google.gson.annotations.SerializedName;

/** The user's Wi-Fi care settings, uploaded to and downloaded from the Wi-Fi care server. */
public class Settings {

    /** False stops the background Wi-Fi test. */
    @SerializedName("WifiCareScan")
    private Boolean wifiCareScan;

    /** Minutes between background Wi-Fi tests. */
    @SerializedName("WifiCareScanFrequency")
    private Integer wifiCareScanFrequency;

    public Boolean getWifiCareScan() {
        return wifiCareScan;
    }

    public void setWifiCareScan(Boolean wifiCareScan) {
        this.wifiCareScan = wifiCareScan;
    }

    public Integer getWifiCareScanFrequency() {
        return wifiCareScanFrequency;
    }

    public void setWifiCareScanFrequency(Integer wifiCareScanFrequency) {
        this.wifiCareScanFrequency = wifiCareScanFrequency;
    }
}
