/*
 * Registers RNWakeLockModule as its only native module, with no view managers. It keeps the
 * created module in wakeLockModule, so Java code holding the package can call non-bridge methods
 * such as setWakeLock.
 */
package com.lorderen.RNWakeLock;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RNWakeLockPackage implements ReactPackage {

    /**
     * Null until createNativeModules runs; each call replaces it with a new module.
     */
    public RNWakeLockModule wakeLockModule;

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        wakeLockModule = new RNWakeLockModule(reactContext);
        return Arrays.<NativeModule>asList(wakeLockModule);
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
