/*
 * Gson-mapped record of one action tied to a job, a grid index and a command, with a timestamp.
 * The short JSON keys idC, idJ, gInd and t map to the fields. There are no setters, so values come
 * only from a constructor or from deserialization.
 */
package com.bradania.android.sdk.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Class for store data of Geofences action
 */

public class GeofenceTestAction {

    @SerializedName("idC")
    @Expose
    private String idCommand;
    @SerializedName("idJ")
    @Expose
    private String idJob;
    @SerializedName("gInd")
    @Expose
    private String gridIndex;
    @SerializedName("t")
    @Expose
    private long timestamp;

    /**
     * Leaves every string null and timestamp 0, for reflective creation such as by Gson.
     */
    public GeofenceTestAction() {
    }

    /**
     * The parameters run job, grid index, command, timestamp, which is not the field declaration
     * order.
     */
    public GeofenceTestAction(String idJob, String gridIndex, String idCommand, long timestamp) {
        this.idJob = idJob;
        this.gridIndex = gridIndex;
        this.idCommand = idCommand;
        this.timestamp = timestamp;
    }

    public String getIdJob() {
        return idJob;
    }

    public String getGridIndex() {
        return gridIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getIdCommand() {
        return idCommand;
    }

    @Override
    public String toString() {
        return "GeofenceTestAction{" +
                "idJob='" + idJob + '\'' +
                ", gridIndex='" + gridIndex + '\'' +
                ", idCommand='" + idCommand + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
