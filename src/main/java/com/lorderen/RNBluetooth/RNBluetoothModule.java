/*
 * Gives JavaScript access to Bluetooth: turning it on, listing paired device names, scanning for
 * nearby devices, checking availability and watching adapter and connection changes. A nearby scan
 * stores its promise in mPromise, then starts discovery and a ten-second CountDownTimer.
 * NearbyDevicesReceiver collects found devices and, on the finished broadcast, cancels the timer
 * and resolves the promise with a JSON array of them. Each method that needs the adapter fetches
 * it lazily into BTAdapter, and unregisterReceivers removes both receivers so the next call
 * registers afresh.
 */
package com.lorderen.RNBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.lorderen.RNListeners.ConnectionChangeReceiver;
import com.lorderen.Utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RNBluetoothModule extends ReactContextBaseJavaModule {

    private static final String TAG = "RNBluetoothModule";

    private BluetoothAdapter BTAdapter;
    private NearbyDevicesReceiver mNearbyReceiver;
    private ConnectionChangeReceiver mReceiver;
    /**
     * Promise of the scan awaiting an answer; set to null after it is resolved so the receiver and
     * the timer resolve it at most once.
     */
    private Promise mPromise;
    /**
     * Set when a request cancels a discovery still running: the finished event that follows is the
     * cancelled discovery's, not the new request's.
     */
    private volatile boolean mDiscoveryCancelled;
    /**
     * Ten-second limit on a scan; cancelled by the finished broadcast so it does not fire after
     * the answer.
     */
    private CountDownTimer countDownTimer;

    public RNBluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Invokes the callback at once with an empty string, or with an error when there is no
     * adapter; when Bluetooth is off it opens the system enable prompt but does not wait for the
     * user's answer.
     */
    @ReactMethod
    public void turnOnBluetooth(Callback callback)  {
        String error = "";
        
        if(BTAdapter == null) {
            BTAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if(BTAdapter == null) {
            error = "Device does not support bluetooth";
        } else {
            if (!BTAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getCurrentActivity().startActivityForResult(enableBluetooth, 0);
            }
        }
        callback.invoke(error);
    }

    /**
     * Handles found and finished discovery broadcasts for getDevicesNearby and answers its pending
     * promise.
     */
    private class NearbyDevicesReceiver extends BroadcastReceiver {

        private ReactApplicationContext mContext;
        /**
         * Devices accumulate across discovery runs until a finished event with a pending promise,
         * or the finished event of a cancelled discovery, clears them.
         */
        private ArrayList<BlueToothDeviceData> list = new ArrayList<>();

        public NearbyDevicesReceiver(ReactApplicationContext context) {
            this.mContext = context;
        }

        public void setPromise(Promise promise) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {   // When discovery finds a device
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BlueToothDeviceData data = new BlueToothDeviceData();

                    // Short.MIN_VALUE stands for a missing signal strength.
                    data.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    data.name = device.getName();
                    data.address = device.getAddress();
                    // bondState stays null for any other value.
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            data.bondState = "BOND_NONE";

                            break;
                        case BluetoothDevice.BOND_BONDING:
                            data.bondState = "BOND_BONDING";
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            data.bondState = "BOND_BONDED";
                            break;
                    }
                    list.add(data);

                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Discovery has started.

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Discover finished
                    if (mDiscoveryCancelled) {
                        // Finished event of the discovery cancelled by a newer request: drop its
                        // devices and keep the promise for the new discovery's own finished event.
                        mDiscoveryCancelled = false;
                        list.clear();
                        return;
                    }

                    // The answer arrives here, so the ten-second limit is no longer needed.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    if (mPromise != null) {
                        Gson gson = new Gson();

                        // Both branches send the same JSON: an empty list gives [], and each entry
                        // carries rssi, name, address and bondState.
                        if (!list.isEmpty()) {
                            mPromise.resolve(gson.toJson(list));
                            list.clear();
                        } else {
                            mPromise.resolve(gson.toJson(list));
                        }

                        mPromise = null;
                    }
                }
            } catch (Exception e) {
                Utils.e(TAG, "onReceive", e);
            }
        }
    }

    @ReactMethod
    public void getDevicesNearby(final Promise promise) {
        if(BTAdapter == null) {
            BTAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Empty list serialized once, giving [] for every path that finds nothing.
        final ArrayList<String> list = new ArrayList<>();
        final String emptyListJson = new Gson().toJson(list);

        // If Bluetooth is supported and enabled
        if (BTAdapter != null && BTAdapter.isEnabled()) {
            // Registered only once; later calls reuse the receiver and its accumulated list.
            if (mNearbyReceiver == null && getReactApplicationContext() != null) {
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                mNearbyReceiver = new NearbyDevicesReceiver(getReactApplicationContext());
                getReactApplicationContext().registerReceiver(mNearbyReceiver, intentFilter);
            }

            // Replaces any promise of an earlier call still waiting.
            mPromise = promise;

            // The flag must be set before cancelDiscovery so the receiver sees it when the
            // resulting finished broadcast arrives.
            if (BTAdapter.isDiscovering()) {
                mDiscoveryCancelled = true;
                BTAdapter.cancelDiscovery();
            }

            if(countDownTimer != null) {
                countDownTimer.cancel();
            }

            countDownTimer = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    //Nothing
                }

                // After ten seconds, a discovery still running is cancelled, and its finished
                // broadcast resolves the promise with the devices found so far, so three found
                // devices give a three-entry array; if discovery already ended without an answer,
                // [] is sent.
                public void onFinish() {
                    try {
                        if (BTAdapter.isDiscovering()) {
                            BTAdapter.cancelDiscovery();
                        } else if (mPromise != null) {
                            mPromise.resolve(emptyListJson);
                            mPromise = null;
                        }
                    } catch (Exception e) {
                        Utils.e(TAG, "onFinish", e);
                    }
                }
            };
            // startDiscovery returns false when discovery cannot begin; the caller then gets [] at
            // once and no timer runs.
            if (!BTAdapter.startDiscovery()) {
                if (mPromise != null) {
                    mPromise.resolve(emptyListJson);
                }
            } else {
                countDownTimer.start();
            }
        } else {
            // No adapter, or Bluetooth off: answer [] right away without registering anything.
            promise.resolve(emptyListJson);
        }
    }

    /**
     * Calls back with a map whose key connectionPair holds the names of bonded devices, one string
     * per device.
     */
    @ReactMethod
    public void getPairedDevices(Callback callback) {
        if(BTAdapter == null) {
            BTAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (BTAdapter != null && BTAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = BTAdapter.getBondedDevices();
            WritableMap pairedDeviceMap = new WritableNativeMap();
            WritableArray pairedList = new WritableNativeArray();
            for (BluetoothDevice device : pairedDevices) {
                pairedList.pushString(device.getName());
            }

            pairedDeviceMap.putArray("connectionPair", pairedList);
            callback.invoke(pairedDeviceMap);
        } else {
            // Bluetooth absent or off gives an empty list, as getDevicesNearby does.
            WritableMap pairedDeviceMap = new WritableNativeMap();
            pairedDeviceMap.putArray("connectionPair", new WritableNativeArray());
            callback.invoke(pairedDeviceMap);
        }
    }

    public void getConnectedDevice() {
        BluetoothManager btManager = (BluetoothManager) this.getReactApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices = btManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);

        for(BluetoothDevice dev : connectedDevices) {

        }
    }

    /**
     * Starts passing adapter on/off and connection-state broadcasts to ConnectionChangeReceiver,
     * which is built with the React context.
     */
    @ReactMethod
    public void getConnectedDevices() {
        if(mReceiver == null){
            mReceiver = new ConnectionChangeReceiver(getReactApplicationContext());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        // Registered on the application context, which unregisterReceivers uses; each call also
        // registers again.
        getReactApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    @ReactMethod
    public void checkBluetoothAvailable(Promise promise) {
        promise.resolve(isBluetoothAvailable());
    }

    /**
     * Each receiver field is set back to null, so getDevicesNearby and getConnectedDevices build
     * and register new ones afterwards.
     */
    @ReactMethod
    public void unregisterReceivers() {
        try {
            Utils.d(TAG, "onHostDestroy. unregister receivers");
            ReactApplicationContext context = getReactApplicationContext();
            if (context != null) {
                if (mReceiver != null) {
                    context.unregisterReceiver(mReceiver);
                    mReceiver = null;
                }

                if (mNearbyReceiver != null) {
                    context.unregisterReceiver(mNearbyReceiver);
                    mNearbyReceiver = null;
                }
                // Stops a scan left running when the receivers go away.
                if (BTAdapter != null && BTAdapter.isDiscovering()) {
                    BTAdapter.cancelDiscovery();
                }
            }
        } catch (Exception e) {
            Utils.e(TAG, "unregisterReceivers", e);
        }
    }

    /**
     * True only when an adapter exists, is enabled and reports STATE_ON; it is static, so it needs
     * no module instance.
     */
    public static boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON;
    }
}
