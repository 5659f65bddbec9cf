package com.lorderen.RNDeviceInfo;

/**
 * One installed application of DeviceInfoData.applicationList; nothing in the app fills it in yet.
 */
public class ApplicationInfoModel {
}
