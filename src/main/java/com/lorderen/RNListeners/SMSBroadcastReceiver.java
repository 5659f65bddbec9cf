/*
 * Delivers one SMS Retriever result to JS and then stops listening. register attaches the receiver
 * to the application context for SMS_RETRIEVED_ACTION, and onReceive reads the status from the
 * extras. sendMessage then emits the message body, or the word "timeout", as {body} before
 * unregistering, so another message needs a fresh register call.
 */
package com.lorderen.RNListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lorderen.Utils.Utils;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SMSBroadcastReceiver";
    private static final String EVENT = "com.lorderen.RNListeners:smsReceived";
    private static final String verificationMessage = "YOUR_APP_HASH";
    private ReactApplicationContext mContext;

    public SMSBroadcastReceiver(ReactApplicationContext context) {
        this.mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status)extras.get(SmsRetriever.EXTRA_STATUS);

            // Only SUCCESS and TIMEOUT are handled; any other status code is ignored, and the
            // receiver stays registered.
            switch(status.getStatusCode()){
                case CommonStatusCodes.SUCCESS:
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Utils.d(TAG, "Received the message. " + message);
                    sendMessage(message);
                    break;

                case CommonStatusCodes.TIMEOUT:
                    Utils.d(TAG, "SMS retriever timeout");
                    sendMessage("timeout");
                    break;
            }
        }
    }

    public void register() {

        if (mContext != null) {

            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                // Passing SmsRetriever.SEND_PERMISSION limits delivery to broadcasters that hold
                // that permission.
                mContext.getApplicationContext().registerReceiver(this, intentFilter, SmsRetriever.SEND_PERMISSION, null);
                Utils.d(TAG, "Register the SMS receiver");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unregister() {
        if (mContext != null) {
            try {
                // If the receiver is not registered, this throws; the exception is caught and
                // printed, so a second unregister only prints a stack trace.
                mContext.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMessage(String message) {

        WritableNativeMap params = new WritableNativeMap();
        params.putString("body", message);
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT, params);
        // Unregistering here makes each registration yield at most one event.
        unregister();
    }
}
