/*
 * Mutable snapshot of Wi-Fi and cellular readings plus screen and registration flags, defaulting
 * to zero or false until set.
 */
package com.lorderen.RNMisc;

public class MetaDataModel {
    public int wifiRSSI;
    public int wifiFrequency;
    public boolean screenOn;
    public boolean registered;
    public int cellularRSSI;
    public String carrierName;
    public String cellularBand;
    public int mcc;
    public int mnc;
    public int lac;
    public int cellId;
    public boolean isRoaming;
}
