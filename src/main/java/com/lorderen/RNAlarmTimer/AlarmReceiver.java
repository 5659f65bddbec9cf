/*
 * Turns a timer alarm broadcast into a JavaScript event. It checks the action and reads the timer
 * id. Then, on the application's executor, it waits until the activity's React context exists and
 * emits the timeout event with that id. The action string is the one AlarmTimerModule puts on its
 * alarm intents, so the two files must stay in step.
 */
package com.lorderen.RNAlarmTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorderen.MainActivity;
import com.lorderen.MainApplication;
import com.lorderen.Utils.Utils;

//Reçoit l'alarme du timer et envoie l'évent de timeout à React
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    /**
     * Event name that JavaScript listens on; the payload is a map holding only the key id.
     */
    private static final String EVENT_ALARM_TIMEOUT = "com.lorderen.alarm:timeout";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            if (AlarmTimerModule.ALARM_ACTION.equals(intent.getAction())) {
                Utils.d(TAG, "Alarm received");
                // A missing extra gives -1, which is still emitted as the id.
                int id = intent.getIntExtra("id", -1);

                final WritableNativeMap args = new WritableNativeMap();
                args.putInt("id", id);

                // Runs off the broadcast thread because the loop below can sleep in half-second
                // steps until the context appears; when MainActivity.instance is null nothing is
                // emitted.
                MainApplication.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {

                        //Vérifie si l'instance du MainActivity n'est pas null
                        if(MainActivity.instance != null){
                            //Regarde si le contexte react est prêt
                            while (MainActivity.instance.getReactContext() == null) {
                                try {
                                    Utils.d(TAG, "React context is not ready yet");
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                            //Emit l'évent à React
                            MainActivity.instance.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_ALARM_TIMEOUT, args);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utils.e(TAG, "onReceive", e);
        } catch (OutOfMemoryError e) {
            Utils.e(TAG, "Out of memory", e);
        }
    }
}
