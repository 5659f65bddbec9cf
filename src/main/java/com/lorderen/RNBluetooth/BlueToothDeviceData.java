/*
 * One discovered device's signal, name, address and bond state, sent as JSON.
 */
package com.lorderen.RNBluetooth;

public class BlueToothDeviceData {
    public int rssi;
    public String name;
    public String address;
    public String bondState;
}
