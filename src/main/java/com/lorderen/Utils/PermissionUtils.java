package com.lorderen.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for runtime permissions on behalf of the React side; the callback set with
 * setCallback receives the permissions still not granted (an empty array when all are).
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    private final Activity mActivity;
    private Callback mCallback;
    private int mRequestCode = -1;

    public PermissionUtils(Activity activity) {
        mActivity = activity;
    }

    public void setCallback(ReactApplicationContext reactContext, Callback callback) {
        mCallback = callback;
    }

    /**
     * Requests the permissions not granted yet; when the user already refused one of them, the
     * dialog with dialogContent explains why first.
     */
    public void checkPermissions(ArrayList<String> permissions, String dialogContent, int requestCode) {
        final List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (!Utils.hasPermission(mActivity, permission)) {
                needed.add(permission);
            }
        }
        if (needed.isEmpty()) {
            answer(needed);
            return;
        }
        mRequestCode = requestCode;
        final String[] request = needed.toArray(new String[0]);
        boolean explain = false;
        for (String permission : request) {
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
        }
        if (explain) {
            new AlertDialog.Builder(mActivity)
                    .setMessage(dialogContent)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(mActivity, request, mRequestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer(needed);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(mActivity, request, mRequestCode);
        }
    }

    /**
     * Called by MainActivity with the user's answer; returns false when the request was not made
     * here.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mRequestCode) {
            return false;
        }
        mRequestCode = -1;
        List<String> denied = new ArrayList<>();
        for (int index = 0; index < permissions.length; index++) {
            if (index >= grantResults.length || grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[index]);
            }
        }
        answer(denied);
        return true;
    }

    private void answer(List<String> denied) {
        Utils.d(TAG, "Permissions not granted: " + denied);
        if (mCallback == null) {
            return;
        }
        WritableArray result = Arguments.createArray();
        for (String permission : denied) {
            result.pushString(permission);
        }
        // A React Native callback may be invoked only once.
        Callback callback = mCallback;
        mCallback = null;
        callback.invoke(result);
    }
}
