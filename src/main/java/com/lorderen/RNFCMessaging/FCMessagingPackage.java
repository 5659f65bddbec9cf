package com.lorderen.RNFCMessaging;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers FCMessagingModule with React Native. It provides no views.
 */
public class FCMessagingPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // A new module instance is created each time React builds a context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new FCMessagingModule(reactContext));
        return modules;

    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // Returns an empty list because this package supplies no view managers.
        return Arrays.asList();
    }
}
