package com.bradania.android.sdk.Public;

/**
 * Receives the outcome of BradaniaSDK.WifiCare.uploadSettingsToTheServer: the HTTP status code (or
 * the SDK's own code for a local failure) and the server's answer or the error text.
 */
public interface IWifiCareUploadUserSettings {

    void wifiCareUploadSettings(int code, String body);
}
