package com.lorderen.RNListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the listeners that report to the React context: hotspot, network, NFC, SMS retriever,
 * screen on/off and connection changes. It adds no modules and no views.
 */
public class ListenersPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        IntentFilter hotspotFilter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
        hotspotFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        register(reactContext, new HotspotReceiver(reactContext), hotspotFilter);
        register(reactContext, new NfcListener(reactContext), new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        register(reactContext, new ScreenOnReceiver(reactContext), screenFilter);
        register(reactContext, new ConnectionChangeReceiver(reactContext), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        new SMSBroadcastReceiver(reactContext).register();

        ConnectivityManager connectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new NetworkChangeCallback(reactContext));
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    /**
     * Registered on the application context, so they stay registered while the process lives. The
     * actions are system broadcasts, which need no exported flag.
     */
    private static void register(ReactApplicationContext reactContext, BroadcastReceiver receiver, IntentFilter filter) {
        reactContext.getApplicationContext().registerReceiver(receiver, filter);
    }
}
