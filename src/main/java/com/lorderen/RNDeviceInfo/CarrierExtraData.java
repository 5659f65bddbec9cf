package com.lorderen.RNDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for carrier naming, SIM state and a list of network registrations.
 */
public class CarrierExtraData {
    public String operatorShort;
    public String operatorLong;
    public int simState;

    public List<NetworkRegInfo> networks = new ArrayList<>();

    /**
     * One network entry: its raw data string and whether it is registered.
     */
    public static class NetworkRegInfo {
        public String data;
        public boolean registered;
    }

}
