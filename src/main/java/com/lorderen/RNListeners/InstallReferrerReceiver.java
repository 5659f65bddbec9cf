/*
 * Obtains the install referrer string in two ways and stores it through Settings. onReceive takes
 * it from the "referrer" extra of a broadcast, while checkInstallReferrerThroughAPI connects an
 * InstallReferrerClient and reads it once setup succeeds. When the API reports the feature as
 * unsupported, saveUnsupported records that on a background thread that first waits for
 * MainActivity's application context. The mReceived and mSupported flags are written from both
 * paths and are shared by the one receiver instance.
 */
package com.lorderen.RNListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.lorderen.MainActivity;
import com.lorderen.Utils.Settings;
import com.lorderen.Utils.Utils;

/**
 * Receives the install referrer via broadcast, or checks it through the Play Store API directly
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerReceiver";
    public static final String KEY = "referrer";
    // Timeout the check
    private static final long TIMEOUT = 60000L; // 1 min
    /**
     * Poll interval in ms for saveUnsupported; against the 60000 ms timeout the wait loop polls
     * about 120 times before giving up.
     */
    private static final int RETRY_INTERVAL = 500;
    private static final int RETRY_LIMIT = 3;
    private static final String REFERRER_EVENT = "com.lorderen.RNListeners:InstallReferrer";

    /**
     * Set to true by whichever path delivers a referrer; nothing resets it.
     */
    private boolean mReceived = false;
    private boolean mSupported = true;
    private InstallReferrerClient mInstallReferrerClient;
    private int mRetryCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast without the extra only logs and saves nothing, so a later API check can
        // still supply the code.
        if(intent != null) {
            String referrerCode = intent.getStringExtra(KEY);
            if (referrerCode != null) {
                Utils.i(TAG, "Got the referrer. " + referrerCode);
                mReceived = true;
                saveReferrerCodeLocally(context, referrerCode);
            } else {
                Utils.i(TAG, "No referrer found");
            }
        }
    }

    public void checkInstallReferrerThroughAPI(Context context) {

        // The client is kept in a field because the listener callback below reads it to fetch the
        // details and end the connection.
        mInstallReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mInstallReferrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    switch (responseCode){
                        case InstallReferrerClient.InstallReferrerResponse.OK:

                            // getInstallReferrer can throw RemoteException if the service link
                            // fails; that case is logged and the connection is still ended below.
                            try{
                                ReferrerDetails response = mInstallReferrerClient.getInstallReferrer();
                                String referrerUrl = response.getInstallReferrer();
                                mReceived = true;
                                Utils.i(TAG, "Getting the referrer through API: " + referrerUrl);
                                saveReferrerCodeLocally(context, referrerUrl);
                            } catch (RemoteException e){
                                Utils.e(TAG, e.getLocalizedMessage());
                            }

                            mInstallReferrerClient.endConnection();

                            break;

                        // Unsupported is persisted as a flag instead of a referrer;
                        // SERVICE_UNAVAILABLE and other codes neither save nor retry.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Utils.w(TAG, "The install referrer is not supported");
                            mSupported = false;
                            saveUnsupported();
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Utils.w(TAG, "Unable to check install referrer as connection could not be established");
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    Utils.e(TAG, "Error to check install referrer code.", e);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    /**
     * Builds a new Settings on every call from the application context of whatever context the
     * caller passes.
     */
    public void saveReferrerCodeLocally(Context context, String referrerCode) {

        Settings settings = new Settings(context.getApplicationContext());
        settings.saveReceivedReferrerCode(referrerCode);
    }

    public void saveUnsupported() {

        // startTime is captured on the calling thread and currentTime when the Runnable is
        // created, so the timeout is measured from this call.
        final long startTime = System.currentTimeMillis();

        new Thread(new Runnable() {
            long currentTime = System.currentTimeMillis();
            @Override
            public void run() {
                // wait until the context is ready or the timeout is reached
                while (MainActivity.instance.getApplicationContext() == null && (currentTime - startTime) <= TIMEOUT) {
                    try {
                        currentTime = System.currentTimeMillis();
                        Utils.w(TAG, "context is not ready yet");
                        // InterruptedException is swallowed, so an interrupt ends neither the wait
                        // nor the thread; polling continues until the context appears or time runs
                        // out.
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException e) {}
                }
                // Checked again after the loop because the loop also exits on timeout; the flag is
                // saved only when a context is ready, and otherwise only a log line results.
                if (MainActivity.instance.getApplicationContext() != null) {
                    Settings settings = new Settings(MainActivity.instance.getApplicationContext());
                    settings.saveInstallReferrerUnsupported();
                    Utils.i(TAG, "Saved the unsupported or unavailable state");
                } else {
                    Utils.i(TAG, "Failed to save the unsupported or unavailable state");
                }
            }
        }).start();
    }

}
