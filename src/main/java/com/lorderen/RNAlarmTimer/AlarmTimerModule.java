/*
 * Exposes startTimer and stopTimer to JavaScript, scheduling or cancelling one system alarm per
 * numeric id. It also registers an AlarmReceiver for the alarm action when the module is built and
 * unregisters it in onHostDestroy. Each alarm is a broadcast PendingIntent whose request code is
 * the timer id, so a start and a stop with the same id address the same alarm, while different ids
 * coexist. When the alarm fires, AlarmReceiver forwards the id to JavaScript.
 */
package com.lorderen.RNAlarmTimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lorderen.Utils.Utils;

//Module React pour démarrer et arrêter des timers via l'AlarmManager
public class AlarmTimerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "AlarmTimerModule";

    public static final String ALARM_ACTION = "com.lorderen.alarm";

    private ReactApplicationContext reactContext;

    private AlarmReceiver alarmReceiver;

    public AlarmTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        registerAlarmReceiver();
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void registerAlarmReceiver() {
        try {
            Utils.d(TAG, "registering AlarmReceiver");
            alarmReceiver = new AlarmReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ALARM_ACTION);
            // From Android 13 the flag keeps the receiver from getting this action from other
            // apps; older versions take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.registerReceiver(alarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                reactContext.registerReceiver(alarmReceiver, intentFilter);
            }
        } catch (Exception e) {
            Utils.e(TAG, "registerAlarmReceiver", e);
        }
    }

    /**
     * timeout is in milliseconds from now on the wall clock, so id 3 with 5000 fires about five
     * seconds later; the int is added to a long, so the sum cannot overflow. Starting the same id
     * again replaces its pending alarm, since the intent and request code match.
     */
    @ReactMethod
    public void startTimer(int id, int timeout) {
        try {
            Utils.d(TAG, "Starting timer [" + id + "], timeout: " + timeout);
            Intent intent = new Intent(ALARM_ACTION);
            intent.setClass(reactContext, AlarmReceiver.class);
            intent.putExtra("id", id);
            PendingIntent sender = PendingIntent.getBroadcast(reactContext, id, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);
            // Android 6 and up fire exactly even while idle, 4.4 to 5.1 fire exactly, and older
            // versions use plain set; RTC_WAKEUP wakes a sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, sender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, sender);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, sender);
            }
        } catch (Exception e) {
            Utils.e(TAG, "startTimer", e);
        }
    }

    @ReactMethod
    public void stopTimer(int id) {
        try {
                Utils.d(TAG, "Stopping timer [" + id + "]");
            Intent intent = new Intent(ALARM_ACTION);
            intent.setClass(reactContext, AlarmReceiver.class);
            intent.putExtra("id", id);
            // Built like startTimer's PendingIntent so it matches: same action, class and request
            // code; the extra is not part of the match.
            PendingIntent sender = PendingIntent.getBroadcast(reactContext, id, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) reactContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        } catch (Exception e) {
            Utils.e(TAG, "stopTimer", e);
        }
    }

    @Override
    public void onHostResume() {
        //Nothing
    }

    @Override
    public void onHostPause() {
        //Nothing
    }

    @Override
    public void onHostDestroy() {
        try {
            // Any exception while unregistering, for instance for a receiver no longer registered,
            // is logged by the catch below.
            if (alarmReceiver != null) {
                Utils.d(TAG, "unregistering alarmReceiver");
                reactContext.unregisterReceiver(alarmReceiver);
            }
        } catch (Exception e) {
            Utils.e(TAG, "onHostDestroy", e);
        }
    }
}
