/*
 * Robolectric tests of BradaniaSDK.WifiSpeedTest. setUp starts the shared loopback fixture and
 * makes Wi-Fi active with gateway 127.0.0.1. Each test installs a Recorder proxy as the Wi-Fi
 * listener, starts a run and waits on its callbacks. One test checks the measured figures and the
 * log posted to /logs; the other interrupts a run and checks the error reported.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Wi-Fi speed test through BradaniaSDK against the replacement's UDP peer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiSpeedTestJobTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SpeedLoopback.start();
        SpeedLoopback.wifi(context);
    }

    @After
    public void tearDown() {
        SpeedLoopback.stop();
    }

    @Test
    public void wifiSpeedTestFinishesWithMeasuredFiguresAndLogsThem() throws Exception {
        SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(listener.as(WifiSpeedTestListener.class));
        // The assertions below hold both packet-loss figures to at most the 5.0 passed here.
        BradaniaSDK.WifiSpeedTest.startTest(context, 3, 5.0);

        assertTrue(listener.calls.toString(), listener.await("onTestFinished", 30000));
        WifiSpeedTestResult result = (WifiSpeedTestResult) listener.arg("onTestFinished");
        assertEquals("127.0.0.1", result.server);
        assertTrue(result.ping >= 0);
        assertTrue(result.downloadSpeed > 0 && result.uploadSpeed > 0);
        assertTrue(result.downloadTransferredMb > 0 && result.uploadTransferredMb > 0);
        assertTrue(result.downloadPacketLoss <= 5.0 && result.uploadPacketLoss <= 5.0);
        assertTrue(listener.calls.contains("onTestProgress"));
        // Matched as a JSON key and value, so the log must hold the same double text as the
        // result.
        String speed = "\"downloadSpeed\":" + result.downloadSpeed;
        assertTrue(SpeedLoopback.await(() -> SpeedLoopback.posted("/logs").stream().anyMatch(log -> log.contains(speed)), 10000));
    }

    @Test
    public void interruptedWifiTestReportsOnTestInterrupted() throws Exception {
        SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(listener.as(WifiSpeedTestListener.class));
        // A longer run, so it is still in progress when the interrupt arrives after the first
        // progress report.
        BradaniaSDK.WifiSpeedTest.startTest(context, 30);
        assertTrue(listener.await("onTestProgress", 30000));
        BradaniaSDK.WifiSpeedTest.interruptTest();

        assertTrue(listener.await("onTestInterrupted", 10000));
        // The interrupt callback carries a WifiSpeedTestError, whose code must be INTERRUPTED.
        assertEquals(WifiSpeedTestError.INTERRUPTED, ((WifiSpeedTestError) listener.arg("onTestInterrupted")).getCode());
        assertFalse(listener.calls.contains("onTestFinished"));
    }
}
