package com.lorderen.RNAlarmTimer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers AlarmTimerModule with React, and with the context's lifecycle so that it unregisters
 * its receiver when the host is destroyed.
 */
public class AlarmTimerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        AlarmTimerModule module = new AlarmTimerModule(reactContext);
        reactContext.addLifecycleEventListener(module);
        return Collections.<NativeModule>singletonList(module);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
