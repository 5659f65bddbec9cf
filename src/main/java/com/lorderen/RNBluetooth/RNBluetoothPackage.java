/*
 * Gives React one new RNBluetoothModule, built on the context passed in, each time it asks this
 * package for native modules. It returns no view managers.
 */
package com.lorderen.RNBluetooth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNBluetoothModule with React; it provides no views.
 */
public class RNBluetoothPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list holds exactly one element and cannot be resized.
        return Collections.<NativeModule>singletonList(new RNBluetoothModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
