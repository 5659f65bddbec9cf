package com.lorderen.RNDeviceInfo;

/**
 * Plain holder for one SMS record: its id, address, type, date and read flag.
 */
public class SMSInfoData {
    public int id;
    public String address;
    public int type;
    public long date;
    public boolean read;
}
