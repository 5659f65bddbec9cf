/*
 * Gson-mapped wrapper holding the list of DebugCmd entries and a sendUniqueID string, read through
 * getters only. Either stays null when its key is absent.
 */
package com.bradania.android.sdk.data.remoteconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebugCommandList {

    @SerializedName("sendUniqueID")
    @Expose
    private String sendUniqueId;
    @SerializedName("debugCommands")
    @Expose
    private List<DebugCmd> debugCommands;

    public List<DebugCmd> getDebugCommands() {
        return debugCommands;
    }

    public String getSendUniqueId() {
        return sendUniqueId;
    }
}
