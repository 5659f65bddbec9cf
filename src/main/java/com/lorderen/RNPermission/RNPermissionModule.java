/*
 * Bridges permission checks and requests from React Native to Android, returning every result
 * through a JavaScript callback. askPermissions narrows the requested names to those not yet
 * granted and passes them, with the callback, to the PermissionUtils held statically by
 * MainActivity, so that object must exist before the call. Overlay and usage-access permissions
 * are checked through AppOpsManager or a Utils helper rather than the runtime permission check.
 * removePermissions only opens a system settings screen, started from MainActivity.instance.
 */
package com.lorderen.RNPermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.lorderen.MainActivity;
import com.lorderen.Utils.PermissionUtils;
import com.lorderen.Utils.Utils;

import java.util.ArrayList;

public class RNPermissionModule extends ReactContextBaseJavaModule {
    PermissionUtils permissionUtils;
    ReactApplicationContext mContext;
    private static final String TAG = RNPermissionModule.class.getCanonicalName();
    /**
     * Shared by every askPermissions call and refilled on each, so it only ever holds the list
     * from the most recent request.
     */
    ArrayList<String> permissions = new ArrayList<>();
    public RNPermissionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }
    @Override
    public String getName() {
        return "RNPermissionModule";
    }

    @ReactMethod
    public void askPermissions(ReadableArray permissionArray, Callback callBack) {
        // Without this clear, names from an earlier call would be requested again.
        permissions.clear();
        for (int index = 0; index < permissionArray.size(); index++) {
            if (ActivityCompat.checkSelfPermission(getReactApplicationContext(), permissionArray.getString(index)) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permissionArray.getString(index));
            }
        }
        // The callback is registered before the request starts, so it is in place by the time a
        // result can arrive.
        MainActivity.permissionUtils.setCallback(getReactApplicationContext(),callBack);
        MainActivity.permissionUtils.checkPermissions(permissions, "You need to give these permissions to turn on the meter", 1);


    }
    @ReactMethod
    public void askOverlayPermission(Callback callBack) {
        // Below API 23 the overlay permission is not a user-controlled special permission, so it
        // is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // NEW_TASK is needed because the settings screen is started from an application
            // context, not an activity.
            final Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getReactApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
                int mode;
                // Only MODE_ALLOWED counts as granted; any other mode opens the settings screen
                // and leaves the callback uninvoked on that path.
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, applicationInfo.uid, applicationInfo.packageName);
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    callBack.invoke(true);
                } else {
                    mContext.startActivity(overlayIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                callBack.invoke(false);
            }
        } else {
            callBack.invoke(true);
        }
    }

    @ReactMethod
    public void checkPermissions(ReadableArray permissionArray, Callback callBack) {
        // Collects only the names still missing, so an empty array means everything asked for is
        // granted.
        WritableArray permissions = Arguments.createArray();
        for (int index = 0; index < permissionArray.size(); index++) {
            // Usage access is granted through an app-op, so checkSelfPermission would not reflect
            // it and the Utils helper decides instead.
            if (permissionArray.getString(index).equals(Manifest.permission.PACKAGE_USAGE_STATS))  {
                if (!Utils.hasAppUsageAccessPermission(mContext)) {
                    permissions.pushString(permissionArray.getString(index));
                }
            } else if (permissionArray.getString(index).equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                continue;
            } else if (ActivityCompat.checkSelfPermission(getReactApplicationContext(), permissionArray.getString(index)) != PackageManager.PERMISSION_GRANTED) {
                permissions.pushString(permissionArray.getString(index));
            }
        }
        callBack.invoke(permissions);
    }


    /**
     * Check permissions status.
     */
    @ReactMethod
    public void hasPermission(String permission, Callback callback) {
        // Any exception during the check is logged and reported as false, so the callback is
        // invoked exactly once.
        try {
            if (permission.equals(Manifest.permission.PACKAGE_USAGE_STATS))  {
                boolean hasPermission = Utils.hasAppUsageAccessPermission(getReactApplicationContext());
                callback.invoke(hasPermission);
            } else {
                boolean hasPermission = Utils.hasPermission(getReactApplicationContext(), permission);
                callback.invoke(hasPermission);
            }
            
        } catch (Exception e) {
            Utils.e(TAG, "Failed to check permission status.", e);
            callback.invoke(false);
        }
    }
    @ReactMethod
    public void removePermissions(ReadableArray permissionArray) {
        // The scan stops at the first granted entry, so order decides the screen:
        // [PACKAGE_USAGE_STATS (granted), CAMERA (granted)] opens usage-access settings.
        boolean hasGrantedPermission = false;
        boolean isAppUsage = false;
        for (int index = 0; index < permissionArray.size(); index++) {
            if (permissionArray.getString(index).equals(Manifest.permission.PACKAGE_USAGE_STATS))  {
                if (Utils.hasAppUsageAccessPermission(mContext)) {
                    isAppUsage = true;
                    break;
                }
            } else if (ActivityCompat.checkSelfPermission(getReactApplicationContext(), permissionArray.getString(index)) == PackageManager.PERMISSION_GRANTED) {
                hasGrantedPermission = true;
                break;
            }
        }
        // Nothing is launched when there is no activity to start from or no listed permission is
        // granted.
        if (MainActivity.instance == null || (!hasGrantedPermission && !isAppUsage)) {
            return;
        }
        final Intent intent = new Intent();
        if (hasGrantedPermission) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI selects this app's own details page.
            intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        } else if (isAppUsage) {
            intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        MainActivity.instance.startActivity(intent);
    }
}
