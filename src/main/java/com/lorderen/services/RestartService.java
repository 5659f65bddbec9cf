package com.lorderen.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.lorderen.MainActivity;
import com.lorderen.Utils.Settings;
import com.lorderen.Utils.Utils;

public class RestartService extends Service {
    private static final long DELAY_TIME = 1000;
    private static final String EVENT = "com.lorderen.RNListeners:appExit";
    private static final String TAG = "RestartService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Utils.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Foreground setup failures are logged and swallowed so the null-intent restart check
            // below still runs.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Utils.d(TAG, "preparing and calling startForeground");

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = "Lorderen_notification_channel_id";
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "Lorderen foreground notification channel",
                            NotificationManager.IMPORTANCE_LOW);
                    // Channel creation is skipped when the manager is unavailable; the
                    // notification is still built against the channel id.
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }

                    int notificationId = channel.hashCode();
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this,
                            0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                    Notification notification = new Notification.Builder(this, channelId)
                            .setContentTitle("Lorderen Foreground Service")
                            .setContentIntent(pendingIntent)
                            .build();

                    // startForeground must be called soon after a foreground start on Android O
                    // and later or the system stops the app; the id only needs to be non-zero and
                    // stable for this notification.
                    startForeground(notificationId, notification);
                }
            } catch (Exception e) {
                Utils.e(TAG, "Error occured on onStartCommand. " + e.getMessage());
            }

            if (intent != null) {
                Utils.d(TAG, "onStartCommand intent != null");
            } else {
                // A null intent means the system recreated the service after it was killed
                Utils.d(TAG, "onStartCommand intent is null");
                restartApp();
            }
        } catch (Exception e) {
            Utils.e(TAG, "onStartCommand", e);
        }

        // START_STICKY asks the system to recreate the service after it is killed; it then calls
        // onStartCommand with a null intent, which is what triggers restartApp above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Utils.d(TAG, "onTaskRemoved");

        try {
            // Data is saved only while a React context exists; a null instance throws here and is
            // caught, so the restart below still happens.
            if (MainActivity.instance.getReactContext() != null) {
                Settings settings = new Settings(getApplicationContext());
                settings.saveDataBeforeClose("AppExit");
            }
        } catch (Exception e) {
            Utils.e(TAG, "onTaskRemoved", e);
        }

        restartApp();
        Utils.d(TAG, "Reset MainActivity instance");
        // Cleared after scheduling the restart so the relaunched activity sets a fresh instance.
        MainActivity.instance = null;
    }

    // Schedules an alarm that relaunches MainActivity after DELAY_TIME
    private void restartApp() {
        try {
            // Integer division: a DELAY_TIME of 1000 logs as 1 second, and anything under 1000
            // logs as 0.
            Utils.d(TAG, "Scheduling to restart the app in " + DELAY_TIME / 1000 + " seconds.");
            Intent restartIntent = new Intent(getApplicationContext(),
                    MainActivity.class);
            // The activity is started from a non-activity context, which requires a new task.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tells MainActivity the launch comes from this restart rather than from the user.
            restartIntent.putExtra("NoDisplay", true);

            PendingIntent restartPendingIntent =
                    PendingIntent.getActivity(getApplicationContext(), 0,
                            restartIntent, restartIntent.getFlags() | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService =
                    (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set may be deferred by the system, so setExact keeps the relaunch
            // near DELAY_TIME.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmService.setExact(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + DELAY_TIME,
                        restartPendingIntent);

            } else {
                alarmService.set(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + DELAY_TIME,
                        restartPendingIntent);
            }
        } catch (Exception e) {
            Utils.e(TAG, "restartApp", e);
        }
    }
}
