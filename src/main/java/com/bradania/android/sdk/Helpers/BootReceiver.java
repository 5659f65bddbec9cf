package com.bradania.android.sdk.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.AlarmWifiCareReceiver;

/**
 * Enabled when the SDK first sets its alarms; after a reboot (which clears alarms) it sets them
 * again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmReceiver.scheduleAlarm(context);
            AlarmWifiCareReceiver.scheduleAlarm(context);
        }
    }
}
