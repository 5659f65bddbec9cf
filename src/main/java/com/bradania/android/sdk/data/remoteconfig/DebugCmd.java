/*
 * Gson-mapped target of one debug command. It applies to an app only when appIds lists that app's
 * package name, and to a device when uniqueIds is missing, empty or contains the unique id held by
 * SettingsStore.
 */
package com.bradania.android.sdk.data.remoteconfig;

import android.content.Context;

import com.bradania.android.sdk.network.SettingsStore;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class DebugCmd {

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;
    @SerializedName("uniqueIds")
    @Expose
    private List<String> uniqueIds = null;

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * A missing or empty appIds list matches no app, the opposite of how matchesUniqueId treats an
     * empty list.
     */
    public boolean isForThisApp(Context context) {
        if (getAppIds() == null || getAppIds().isEmpty())
            return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String app : getAppIds()) {
            if (app != null && app.contentEquals(packageName))
                return true;
        }
        return false;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    /**
     * A missing or empty uniqueIds list matches every device. Otherwise the stored unique id must
     * equal one non-null entry exactly.
     */
    public boolean matchesUniqueId(Context context) {
        if (getUniqueIds() == null || getUniqueIds().isEmpty())
            return true;

        String uniqueId = SettingsStore.getInstance(context).getUniqueId();
        for (String uId : getUniqueIds()) {
            if (uId != null && uId.contentEquals(uniqueId))
                return true;
        }
        return false;
    }


    @Override
    public String toString() {
        // Each list is wrapped in a one-element array, so the output gains an extra pair of
        // brackets: appIds [a, b] prints as [[a, b]], and null prints as [null].
        return "DebugCmd{" +
                "appIds=" + Arrays.toString(new List[]{appIds}) +
                ", uniqueIds=" + Arrays.toString(new List[]{uniqueIds}) +
                '}';
    }
}
