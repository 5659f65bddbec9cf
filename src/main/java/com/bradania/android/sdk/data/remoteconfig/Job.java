/*
 * Gson-mapped job from the remote configuration: an id, the app ids and SDK versions it targets,
 * test and ignore areas, a grid size and the Commands to run. The class only stores these lists
 * and does no matching by app or version itself.
 */
package com.bradania.android.sdk.data.remoteconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Job {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;
    @SerializedName("sdkVersions")
    @Expose
    private List<String> sdkVersions = null;
    @SerializedName("testAreas")
    @Expose
    private List<LocationArea> testAreas = null;
    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;
    /**
     * actionBufferExpireTime is still filled from JSON but has no getter.
     */
    @SerializedName("actionBufferExpireTime")
    @Expose
    @Deprecated
    private long actionBufferExpireTime = 0;
    /**
     * gridSize stays 0 when the key is absent.
     */
    @SerializedName("gridSize")
    @Expose
    private long gridSize;
    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;

    public String getId() {
        return id;
    }

    public List<LocationArea> getTestAreas() {
        return testAreas;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }
}
