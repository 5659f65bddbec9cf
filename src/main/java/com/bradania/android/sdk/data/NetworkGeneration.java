/*
 * Reduces an Android network type code to a generation index through NetworkUtils checks, so that
 * two readings can be compared by generation alone.
 */
package com.bradania.android.sdk.data;

import com.bradania.android.sdk.network.NetworkUtils;

public class NetworkGeneration {

    private int type;

    /**
     * The checks run in the order 2G, 3G, 4G, 5G, so a code that passes more than one check takes
     * the first. The result is 0 to 3, or -1 when none match.
     */
    public NetworkGeneration(int networkType) {
        if (NetworkUtils.isNetworkType2G(networkType)) {
            type = 0;
        } else if (NetworkUtils.isNetworkType3G(networkType)) {
            type = 1;
        } else if (NetworkUtils.isNetworkType4G(networkType)) {
            type = 2;
        } else if (NetworkUtils.isNetworkType5G(networkType)) {
            type = 3;
        } else {
            type = -1;
        }
    }

    /**
     * Two unrecognised types, both -1, count as the same, and a null argument gives false.
     */
    public boolean isSameType(NetworkGeneration otherType) {
        return (otherType != null && this.type == otherType.getType());
    }

    public int getType() {
        return type;
    }

}
