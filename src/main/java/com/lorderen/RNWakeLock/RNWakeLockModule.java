/*
 * Keeps the device partly awake while it is in Doze (idle) mode, using a single wake lock that all
 * methods share through the wakeLock field. wakeUp acquires an untimed lock that stays until
 * release, while setWakeLock acquires one that lapses after TIME_OUT. isWaken reports false when
 * the device dozes with no held lock. The bridge methods never reject; wakeUp and release resolve
 * false only when an exception is caught.
 */
package com.lorderen.RNWakeLock;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class RNWakeLockModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNWakeLockModule";
    private PowerManager.WakeLock wakeLock;

    /**
     * 120 * 1000 = 120000 ms, so a lock taken by setWakeLock frees itself after two minutes.
     */
    private static final int TIME_OUT = 120 * 1000;

    private ReactContext reactContext;

    public RNWakeLockModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void wakeUp(Promise promise) {
        try {
            PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
            boolean isDozing = powerManager.isDeviceIdleMode();

            if (isDozing) {
                // A lock that is already held is kept, so repeated calls while dozing do not
                // create a second lock.
                if (wakeLock == null || !wakeLock.isHeld()) {
                    // acquire is given no timeout here, so this lock is held until release is
                    // called.
                    wakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "Lorderen:WakeLockTag");
                    wakeLock.acquire();
                }
            } else {
                Log.d(TAG, "  --- Woke up from Doze mode --- " + isDozing);
            }
            promise.resolve(true);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isWaken(Promise promise) {
        try {
            PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
            boolean isDozing = powerManager.isDeviceIdleMode();

            // Outside Doze this always reports true, whether or not a lock is held.
            if (isDozing && (wakeLock == null || !wakeLock.isHeld())) {
                promise.resolve(false);
            } else {
                promise.resolve(true);
            }
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void release(Promise promise) {
        try {
            if (wakeLock != null) {
                // The field is not cleared, so a later wakeUp sees isHeld false and creates a
                // fresh lock.
                wakeLock.release();
            }
            promise.resolve(true);
        } catch (Exception ex) {
            promise.resolve(false);
        }
    }

    public void setWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
            boolean isDozing = powerManager.isDeviceIdleMode();

            // Unlike wakeUp, this method has no @ReactMethod, so it is not exposed to JavaScript;
            // it uses a plain partial lock with a timeout, and any exception is ignored.
            if (isDozing && (wakeLock == null || !wakeLock.isHeld())) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lorderen:WakeLockTag");
                wakeLock.acquire(TIME_OUT);
            }
        } catch (Exception ex) {

        }
    }
}
