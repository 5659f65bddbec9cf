/*
 * Turns system hotspot broadcasts into React Native events. onReceive branches on the intent
 * action; for Wi-Fi access point state changes it reads the integer state extra and emits
 * HOTSPOT_EVENT with an "enabled" flag through the device event emitter of the React context held
 * since construction. Only the fully enabled (13) and fully disabled (11) states reach JS, while
 * the enabling, disabling and failed states are at most logged. For tether state changes it
 * queries interface lists from the ConnectivityManager by reflection and emits nothing.
 */
package com.lorderen.RNListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorderen.Utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HotspotReceiver extends BroadcastReceiver {

    public static final String TAG = "HotspotReceiver";

    /**
     * Key of the int extra that carries the access point state; the constants below are the values
     * compared against it.
     */
    public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;
    private static final String HOTSPOT_EVENT = "com.lorderen.RNListeners:HotspotEvent";

    /**
     * React context used only to reach the JS event emitter, so its JS module system must be
     * running whenever an event is emitted.
     */
    private ReactApplicationContext mContext;

    public HotspotReceiver(ReactApplicationContext context) {
        this.mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception inside the handler is caught at the bottom and printed, so a bad broadcast
        // does not escape onReceive.
        try {
            String action = intent.getAction();
            if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                String[] tethered = null;
                String[] available = null;
                String[] tetherable = null;
                // Methods are matched by name among the runtime class's declared methods and
                // invoked with no arguments; the first two lookups stop at their first match, and
                // a failed invocation returns from onReceive at once.
                Method[] declaredMethods = manager.getClass().getDeclaredMethods();
                for (Method method : declaredMethods) {
                    if (method.getName().equals("getTetherableIfaces")) {
                        try {
                            available = (String[]) method.invoke(manager);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return;
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            return;
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    }
                }

                for (Method method : declaredMethods) {
                    if (method.getName().equals("getTetheredIfaces")) {
                        try {
                            tethered = (String[]) method.invoke(manager);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return;
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            return;
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            return;
                        }
                        break;
                    }
                }

                // This loop has no break, so if several declared methods share the name, each one
                // is invoked and the last result is kept; its failures are printed without
                // returning.
                for (Method method : declaredMethods) {
                    if (method.getName().equals("getTetherableWifiRegexs")) {
                        try {
                            tetherable = (String[]) method.invoke(manager);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // A missing extra yields -1, which matches no case, so nothing is logged or
                // emitted.
                final int state = intent.getIntExtra(HotspotReceiver.EXTRA_WIFI_AP_STATE, -1);
                WritableNativeMap params;

                // Example: an extra of 13 logs whether the AP is open and its SSID, then emits
                // {enabled: true}; 11 emits {enabled: false}; 14 (failed) matches no case and
                // passes silently.
                switch (state) {
                    case WIFI_AP_STATE_ENABLING:
                        Utils.e(TAG, "WIFI_AP_STATE_ENABLING");
                        break;
                    case WIFI_AP_STATE_ENABLED:
                        Utils.e(TAG, "WIFI_AP_STATE_ENABLED");
                        Utils.e(TAG, "isApOpen=" + Utils.isWifiApOpen(context));
                        Utils.e(TAG, "apSSID=" + Utils.getWifiApSSID(context));
                        params = new WritableNativeMap();
                        params.putBoolean("enabled", true);
                        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(HOTSPOT_EVENT, params);
                        break;
                    case WIFI_AP_STATE_DISABLING:
                        Utils.e(TAG, "WIFI_AP_STATE_DISABLING");
                        break;
                    case WIFI_AP_STATE_DISABLED:
                        Utils.e(TAG, "WIFI_AP_STATE_DISABLED");
                        params = new WritableNativeMap();
                        params.putBoolean("enabled", false);
                        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(HOTSPOT_EVENT, params);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
