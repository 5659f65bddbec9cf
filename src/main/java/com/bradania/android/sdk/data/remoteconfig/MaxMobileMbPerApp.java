/*
 * One Gson-mapped per-app mobile data limit, matched against the package name by
 * Config.getMobileLimit.
 */
package com.bradania.android.sdk.data.remoteconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MaxMobileMbPerApp {

    @SerializedName("appId")
    @Expose
    private String appId;
    /**
     * limit is a boxed Long so that an absent key stays null, and Config skips entries whose limit
     * is null.
     */
    @SerializedName("limit")
    @Expose
    private Long limit;

    public String getAppId() {
        return appId;
    }

    public Long getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "MaxMobileMBPerApp{" +
                "appId='" + appId + '\'' +
                ", limit=" + limit +
                '}';
    }
}
