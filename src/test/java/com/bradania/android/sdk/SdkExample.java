/*
 * Drives the SDK as an app would, against a LoopbackServer that serves the stub config. It
 * initialises WorkManager, grants the foreground permissions and sets the network country, then
 * calls init, startConfigTest, startBackupWorkerOnce and sendMessage with a config command. It
 * prints the unique id and both registration states, pumps the main looper until the first config
 * request arrives or time runs out, prints what the loopback received, and stops the server. It
 * asserts nothing: its output is the result.
 */
package com.bradania.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Executors;

import loopback.LoopbackServer;

/**
 * Example (README): the SDK started and driven as an app would, against the loopback replacement.
 * Run with: mvn -Dtest=SdkExample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        HttpServer server = LoopbackServer.start(0, Paths.get("stubs/loopback/config.json"));
        System.setProperty("bradania.server", LoopbackServer.baseUrl(server));

        Application app = RuntimeEnvironment.getApplication();
        // This class does not reset WorkManager, so it relies on being the first in its process to
        // initialise it.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build());
        // The user's grants (the SDK's gates stay in force) and the mobile network's country.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");

        BradaniaSDK.init(app);
        BradaniaSDK.Probe.startConfigTest(app);
        BradaniaSDK.Probe.startBackupWorkerOnce(app);
        // A data message addressed to the SDK's own sender id with the single entry
        // command=config.
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(BradaniaSDK.Probe.getSenderID(),
                Collections.singletonMap("command", "config"), null));
        System.out.println("unique id: " + BradaniaSDK.Probe.getUniqueID(app));
        System.out.println("config worker registered: " + BradaniaSDK.Probe.isRegisteredConfigWorker(app));
        // Background location is not granted, so this line reports whatever the SDK decides
        // without it.
        System.out.println("passive worker registered: " + BradaniaSDK.Probe.isRegisteredPassiveWorker(app)
                + " (needs background location)");

        // At most 300 passes of 50 ms, about 15 s, each idling the main looper so posted work can
        // run.
        for (int i = 0; i < 300 && LoopbackServer.configRequests.isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("config requests: " + LoopbackServer.configRequests);
        System.out.println("posted: " + LoopbackServer.posted.keySet());
        // The bradania.server property stays set after the run.
        server.stop(0);
    }
}
