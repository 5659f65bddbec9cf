/*
 * Gson-mapped URL entry that is handed only to apps listed in appIds. getUrl returns null to any
 * other app, and to every app when appIds is missing or empty.
 */
package com.bradania.android.sdk.data.remoteconfig;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetServers  {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    /**
     * A null result means either that this app is not listed or that url itself was absent, and
     * callers cannot tell which.
     */
    public String getUrl(Context context) {
        if (isForThisApp(context))
            return url;
        return null;
    }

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

    @Override
    public String toString() {
        return "GetServers{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
