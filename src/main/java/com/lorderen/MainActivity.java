package com.lorderen;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.lorderen.RNListeners.InstallReferrerReceiver;
import com.lorderen.RNListeners.MediaContentJobService;
import com.lorderen.RNSignalInfo.RNSignalModule;
import com.lorderen.Utils.PermissionUtils;
import com.lorderen.services.RestartService;

/**
 * The launcher activity: it brings up the React host (ReactActivity) that creates the modules of
 * every package in MainApplication's getPackages().
 */
public class MainActivity extends ReactActivity {

    /**
     * The running activity, for code outside it (receivers, modules); RestartService clears it when
     * the task is removed.
     */
    public static MainActivity instance;
    public static PermissionUtils permissionUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        permissionUtils = new PermissionUtils(this);
        super.onCreate(savedInstanceState);

        // RestartService relaunches the app after its task is removed; the relaunch shows nothing.
        if (getIntent().getBooleanExtra("NoDisplay", false)) {
            moveTaskToBack(true);
        }
        // The referrer also comes from the Play Store's API, for installs whose broadcast was missed;
        // the media job (API 24 and 25 only) watches for new photos and videos.
        new InstallReferrerReceiver().checkInstallReferrerThroughAPI(this);
        new MediaContentJobService().scheduleJob();
        Intent serviceIntent = new Intent(this, RestartService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * The React context the modules share; null until the React host has started.
     */
    public ReactContext getReactContext() {
        return getReactInstanceManager().getCurrentReactContext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        // The only other request is RNSignalModule's, for the location permission that RSRP needs.
        ReactContext reactContext = getReactContext();
        RNSignalModule signalModule = reactContext == null ? null : reactContext.getNativeModule(RNSignalModule.class);
        if (signalModule != null) {
            signalModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
