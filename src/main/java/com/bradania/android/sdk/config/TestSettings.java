/*
 * Holds speed-test tuning values mapped from JSON keys through Gson annotations. Each field starts
 * from a built-in default, and deserialized values overwrite it. Most getters substitute the same
 * default when a field ends up null, for example after an explicit JSON null.
 */
package com.bradania.android.sdk.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TestSettings {
    @Expose
    @SerializedName("SimServers")
    private List<ServerEntry> simServers = new ArrayList<>();

    @Expose
    @SerializedName("WifiServers")
    private List<ServerEntry> wifiServers = new ArrayList<>();

    @Expose
    @SerializedName("UseRoaming")
    private Boolean useRoaming = false;

    @Expose
    @SerializedName("PingCount")
    private Integer pingCount = 3;

    /**
     * Copies pingCount's value once, at construction, so this starts at 3; a PingCount read from
     * JSON afterwards does not change it.
     */
    @Expose
    @SerializedName("DownloadThreads")
    private Integer downloadThreads = pingCount;

    @Expose
    @SerializedName("DownloadTime")
    private Integer downloadTime = 2500;

    /**
     * Same one-time copy: this starts at 3, and uploadTime below takes downloadTime's 2500, unless
     * the JSON sets them.
     */
    @Expose
    @SerializedName("UploadThreads")
    private Integer uploadThreads = downloadThreads;

    @Expose
    @SerializedName("UploadTime")
    private Integer uploadTime = downloadTime;

    @Expose
    @SerializedName("ConnectTimeout")
    private Integer connectTimeout = 10000;

    @Expose
    @SerializedName("SampleInterval")
    private Integer sampleInterval = 100;

    @Expose
    @SerializedName("SkipTime")
    private Integer skipTime = 500;

    @Expose
    @SerializedName("DynamicThreads")
    private Boolean dynamicThreads = true;

    public List<ServerEntry> getSimServers() {
        return simServers;
    }

    public List<ServerEntry> getWifiServers() {
        return wifiServers;
    }

    public Boolean getUseRoaming() {
        // Falls back to false when the field is null, for example after an explicit JSON null.
        return useRoaming != null ? useRoaming : false;
    }

    public Integer getPingCount() {
        return pingCount != null ? pingCount : 3;
    }

    public Integer getDownloadThreads() {
        return downloadThreads != null ? downloadThreads : 3;
    }

    public Integer getDownloadTime() {
        return downloadTime != null ? downloadTime : 2500;
    }

    public Integer getUploadThreads() {
        return uploadThreads != null ? uploadThreads : 3;
    }

    public Integer getUploadTime() {
        return uploadTime != null ? uploadTime : 2500;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getSampleInterval() {
        return sampleInterval != null ? sampleInterval : 100;
    }

    public Integer getSkipTime() {
        return skipTime;
    }

    public Boolean getDynamicThreads() {
        return dynamicThreads != null ? dynamicThreads : true;
    }
}
