/*
 * Gson-mapped results URL handed only to apps listed in appIds. getUrl returns null to any other
 * app, and to every app when appIds is missing or empty.
 */
package com.bradania.android.sdk.data.remoteconfig;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendingResults {

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;

    /**
     * Null is also returned to a listed app when url itself was absent from the JSON.
     */
    public String getUrl(Context context) {
        if (isForThisApp(context))
            return url;
        return null;
    }
    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * Matching is exact, case-sensitive equality with the application context's package name, and
     * null entries in the list are skipped.
     */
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
        return "SendingResults{" +
                "url='" + url + '\'' +
                ", appIds=" + appIds +
                '}';
    }
}
