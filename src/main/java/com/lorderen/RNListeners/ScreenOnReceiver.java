/*
 * Reports screen-on and screen-off broadcasts to JS as {screenOn} events; onReceive maps the
 * action to a boolean, and screenUpdate emits it through the React context. Other actions are
 * ignored.
 */
package com.lorderen.RNListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorderen.Utils.Utils;

public class ScreenOnReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenOnReceiver";
    private static final String EVENT = "com.lorderen.RNListeners:screenOn";
    private ReactApplicationContext mContext;

    public ScreenOnReceiver(ReactApplicationContext context) {
        this.mContext = context;
    }

    /**
     * When built this way, mContext stays null, so screenUpdate returns early and no event is ever
     * sent.
     */
    public ScreenOnReceiver() {}

    private void screenUpdate(boolean screenOn) {
        if (mContext == null) {
            return;
        } else if (!mContext.hasActiveCatalystInstance()) {
            return;
        }

        WritableNativeMap params = new WritableNativeMap();
        params.putBoolean("screenOn", screenOn);
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT, params);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenUpdate(false);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenUpdate(true);
            }
        } catch (Exception e) {
            Utils.e(TAG, "onReceive", e);

        }
    }
}
