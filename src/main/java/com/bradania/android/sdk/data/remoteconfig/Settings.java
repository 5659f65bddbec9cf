/*
 * Gson model for the top-level remote settings object, grouping five nested configuration sections
 * that callers read through getters; a key missing from the JSON leaves its getter returning null.
 */
package com.bradania.android.sdk.data.remoteconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Settings {

    @SerializedName("passiveMeasurement")
    @Expose
    private PassiveMeasurement passiveMeasurement;

    /**
     * The field is named servers but maps to the JSON key getServers, which toString also uses as
     * its label.
     */
    @SerializedName("getServers")
    @Expose
    private GetServers servers;

    @SerializedName("locationHelper")
    @Expose
    private LocationAccuracyConfig locationHelper;

    @SerializedName("sendingResults")
    @Expose
    private SendingResults sendingResults;

    @SerializedName("debug")
    @Expose
    private DebugCommandList debug;

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public GetServers getServers() {
        return servers;
    }

    public LocationAccuracyConfig getLocationHelper() {
        return locationHelper;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public DebugCommandList getDebug() {
        return debug;
    }

    /**
     * Nested sections print through their own toString, and an absent section prints as "null".
     */
    @Override public String toString() {
        return "Settings{"
                + "passiveMeasurement="
                + passiveMeasurement
                + ", getServers="
                + servers
                + ", locationHelper="
                + locationHelper
                + ", sendingResults="
                + sendingResults
                + ", debug="
                + debug
                + '}';
    }
}
