package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.WifiCare.Settings;

/**
 * Receives the outcome of BradaniaSDK.WifiCare.downloadSettingsFromTheServer: the stored settings
 * (null on failure) and the HTTP status code or the SDK's own code for a local failure.
 */
public interface IWifiCareDownloadUserSettings {

    void wifiCareDownloadSettings(Settings settings, int code);
}
