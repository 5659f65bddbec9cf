package com.lorderen.RNDeviceInfo;

import java.util.List;
import java.util.Map;

/**
 * Flat holder of device facts that is filled field by field; any field left unset stays null or
 * zero.
 */
public class DeviceInfoData {
    public int apiLevel;
    public boolean isEmulator;
    public String fingerPrint;
    public String uniqueId;
    public String deviceId;
    public String systemName;
    public String systemVersion;
    public String storageCapacity;
    public String availableStorage;
    public String IMEI;
    public String IMSI;
    public String phoneNumber;
    public String carrierName;
    public String brandName;
    public String systemManufacturer;
    public String deviceType;

    /**
     * Left null until assigned, unlike the list fields in the other holders, which start empty.
     */
    public List<ApplicationInfoModel> applicationList;
    public List<Map<String, String>> cpuInfo;

    public float screenDensity;
    public int screenHeight;
    public int screenWidth;

    public String deviceCountry;
    public String deviceLocale;
    public String deviceModel;
    public String deviceName;
    public String totalMemory;
    public String carrierExtra;
    public String advertId;
    public String pushDeviceToken;
    public String batteryCapacity;
}
