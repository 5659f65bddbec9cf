// Stand-in for the Play Store's install-referrer listener (the Play Store is a host program these machines
// lack; see InstallReferrerClient).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
