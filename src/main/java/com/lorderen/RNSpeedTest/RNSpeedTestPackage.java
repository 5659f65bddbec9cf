/*
 * Supplies React Native with one RNSpeedTestModule per createNativeModules call and no view
 * managers.
 */
package com.lorderen.RNSpeedTest;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNSpeedTestModule with React; it provides no views.
 */
public class RNSpeedTestPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new RNSpeedTestModule bound to the React context passed in, so no
        // instance is shared between contexts.
        return Collections.<NativeModule>singletonList(new RNSpeedTestModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
