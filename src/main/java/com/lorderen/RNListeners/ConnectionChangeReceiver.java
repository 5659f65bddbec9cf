/*
 * Turns system broadcasts into app reactions: Bluetooth adapter on/off and Bluetooth connection
 * changes become JS events carrying small maps, while connectivity changes update the connection
 * type MainApplication holds. Each instance emits through the ReactApplicationContext it was built
 * with, so it must be constructed after that context exists. Any exception while handling a
 * broadcast is logged, not thrown.
 */
package com.lorderen.RNListeners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorderen.MainApplication;
import com.lorderen.Utils.Utils;

/**
 * Bluetooth state and connection changes go to JS as events (registered by RNBluetoothModule);
 * a change of the active network type goes to MainApplication.setConnectionType (registered by
 * ListenersPackage).
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Tag for the error log written when handling a broadcast fails.
     */
    private static final String TAG = "ConnectionChangeReceiver";
    /**
     * Event names passed to the device event emitter; JS subscribers must use exactly these
     * strings.
     */
    private static final String BLUETOOTH_STATE_EVENT = "com.lorderen.RNListeners:bluetoothStateChanged";
    private static final String BLUETOOTH_CONNECTION_EVENT = "com.lorderen.RNListeners:bluetoothConnectionChanged";

    private ReactApplicationContext mContext;

    /**
     * The React context is kept for emitting; the Context given to onReceive is used only for the
     * network lookup.
     */
    public ConnectionChangeReceiver(ReactApplicationContext context) {
        this.mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra falls back to BluetoothAdapter.ERROR, which is not STATE_ON, so
                // "enabled" is then false.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                WritableNativeMap params = new WritableNativeMap();
                params.putInt("state", state);
                params.putBoolean("enabled", state == BluetoothAdapter.STATE_ON);
                emit(BLUETOOTH_STATE_EVENT, params);
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // As above, a missing extra gives ERROR, so "connected" is false.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                WritableNativeMap params = new WritableNativeMap();
                params.putBoolean("connected", state == BluetoothAdapter.STATE_CONNECTED);
                // The device extra may be absent; the address is then sent as null instead of
                // throwing.
                params.putString("address", device == null ? null : device.getAddress());
                emit(BLUETOOTH_CONNECTION_EVENT, params);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                MainApplication application = MainApplication.getInstance();
                // Maps the active network to DISCONNECTED, WIFI, MOBILE or OTHERS.
                int connectionType = Utils.getNetworkStatus(context);
                // The broadcast also comes for changes that keep the type (and at registration).
                if (connectionType != application.getConnectionType()) {
                    application.setConnectionType(connectionType);
                }
            }
        } catch (Exception e) {
            // Keeps a failed emit or lookup from escaping onReceive.
            Utils.e(TAG, "onReceive", e);
        }
    }

    private void emit(String event, WritableNativeMap params) {
        // Uses the stored React context, not the broadcast's Context.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
    }
}
