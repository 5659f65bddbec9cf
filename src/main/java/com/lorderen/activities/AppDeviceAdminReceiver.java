package com.lorderen.activities;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to receive device admin. event.
 *
 */
public class AppDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "AppDeviceAdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d(TAG, "Enabled the device admin. ");
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {

        Log.d(TAG, "Profile provisioning completed");

        // Enable work profile
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context, AppDeviceAdminReceiver.class);
        // Set work profile name
        dpm.setProfileName(componentName, "Northwind Managed Profile");
        // Enable profile, setProfileEnabled will throw exception if invoked on personal profile
        dpm.setProfileEnabled(componentName);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        delayUninstallOwnOnPersonalSide(context);
    }

    /*
       After removing managed profile, our app (lorderen) still exists on profile owner (personal) profile.
       This will check for an app with package name com.lorderen on personal profile and uninstalls it
    */
    private void delayUninstallOwnOnPersonalSide(final Context context) {
        // The uninstall runs on a timer thread five seconds after the callback returns; any
        // failure there is only logged.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Trying to uninstall lorderen on personal space");
                PackageManager pkManager = context.getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent, so
                    // the catch below, not the null check, handles the not-installed case.
                    PackageInfo pkgInfo = pkManager.getPackageInfo("com.lorderen", PackageManager.GET_ACTIVITIES);
                    if (pkgInfo != null) {
                        Uri packageURI = Uri.parse("package:com.lorderen");
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        // Required because the context here is not an Activity; without NEW_TASK
                        // startActivity fails.
                        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(uninstallIntent);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Unable to uninstall com.lorderen on the personal profile. " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }, 5000);
    }
}
