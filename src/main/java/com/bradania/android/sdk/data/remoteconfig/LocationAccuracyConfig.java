/*
 * Gson-mapped minimum valid location accuracy that applies only to apps listed in appIds. Every
 * other app gets a fixed default.
 */
package com.bradania.android.sdk.data.remoteconfig;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationAccuracyConfig {

    @SerializedName("minValidAccuracy")
    @Expose
    private Integer minValidAccuracy;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    public List<String> getAppIds() {
        return appIds;
    }

    private boolean isForThisApp(Context context) {
        if (getAppIds() == null || getAppIds().isEmpty())
            return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String app : getAppIds()) {
            if (app != null && app.contentEquals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Returns the configured value only when it is present and this app is listed, otherwise 9999.
     * For example, appIds ["x"] seen from package "y" gives 9999.
     */
    public int getMinValidAccuracy(Context context) {
        if (minValidAccuracy != null && isForThisApp(context))
            return minValidAccuracy;
        return 9999;
    }

    @Override
    public String toString() {
        // The label reads LocationHelper, not the class name.
        return "LocationHelper{" +
                "minValidAccuracy=" + minValidAccuracy +
                ", appIds=" + appIds +
                '}';
    }
}
