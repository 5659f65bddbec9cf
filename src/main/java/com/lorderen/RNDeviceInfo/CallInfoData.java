package com.lorderen.RNDeviceInfo;

/**
 * Plain holder for one call record; callDuration is kept as a string.
 */
public class CallInfoData {
    public String cachedName;
    public String phoneNumber;
    public String callDuration;
    public long callDate;
    public int callType;
}
