/*
 * Drives MainApplication through connectivity broadcasts with shadowed Wi-Fi, connectivity and
 * traffic counters, then reads back what it kept. That covers Wi-Fi connect and disconnect rows in
 * DbHelper, mobile and per-SSID bytes from the data usage module, and the close reason in shared
 * preferences. connect() sets the network and broadcasts the change; traffic() sets the counters
 * that the next change measures against. A second test checks that storeVPNProfile writes its
 * profile only when none is stored.
 */
package com.lorderen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.lorderen.Utils.Settings;
import com.lorderen.database.DbHelper;
import com.lorderen.database.WifiInfoRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connection changes as Android reports them (CONNECTIVITY_ACTION) while the app runs, and the app
 * closing.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChangeTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /**
     * Sets the Wi-Fi info only when an SSID is given, so a mobile change keeps the last Wi-Fi
     * info. It then makes the given type the active network, broadcasts the change and idles the
     * main looper, so the app's receiver has run on return.
     */
    private void connect(int type, String ssid) throws Exception {
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setRssi(-55);
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the receive counters move and transmit stays at 0, so each difference comes from the
     * received bytes.
     */
    private static void traffic(int totalBytes, int mobileBytes) {
        ShadowTrafficStats.setTotalRxBytes(totalBytes);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(mobileBytes);
        ShadowTrafficStats.setMobileTxBytes(0);
    }

    @Test
    public void wifiToMobileToWifiAndCloseStoreWifiRecordsAndUsage() throws Exception {
        long start = System.currentTimeMillis();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // HomeNet appears in the scan results with an operator name, which becomes its row's
        // provider. Cafe has no scan result, so its provider stays null.
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.operatorFriendlyName = "Home ISP";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
        traffic(1000, 1000);
        // The app starts on mobile before the activity exists, with counters at 1000 total and
        // 1000 mobile.
        connect(ConnectivityManager.TYPE_MOBILE, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // DbHelper opens the database on AsyncTask's serial executor; wait until it has.
        CountDownLatch opened = new CountDownLatch(1);
        // AsyncTask.execute uses the same serial executor, so this countdown runs only after the
        // open queued before it.
        AsyncTask.execute(opened::countDown);
        opened.await(5, TimeUnit.SECONDS);

        // Trace: HomeNet runs while the total goes from 1000 to 6000 with mobile unchanged, giving
        // 5000 bytes. Mobile then runs while the mobile count goes from 1000 to 3000, giving 2000
        // bytes. Cafe runs while the total goes from 8000 to 8700, giving 700 bytes.
        connect(ConnectivityManager.TYPE_WIFI, "HomeNet");
        traffic(6000, 1000);
        connect(ConnectivityManager.TYPE_MOBILE, null);
        traffic(8000, 3000);
        connect(ConnectivityManager.TYPE_WIFI, "Cafe");
        traffic(8700, 3000);
        // Closing with reason AppExit ends the Cafe session: it writes Cafe's disconnected row,
        // counts its 700 bytes and saves the reason under KEY_CLOSE_REASON.
        new Settings(app).saveDataBeforeClose("AppExit");

        List<String> rows = new ArrayList<>();
        // Rows since the test started come back in order, a connected and a disconnected row for
        // each network. Their IP and strength come from the Wi-Fi info set in connect().
        for (WifiInfoRecord record : DbHelper.getInstance(app).getWifiInfoRecordWithinRange(start, Long.MAX_VALUE)) {
            rows.add(record.getSsid() + " " + record.getConnected() + " " + record.getIp() + " " + record.getStrength() + " " + record.getProvider());
        }
        assertEquals("[HomeNet true 192.168.1.20 -55 Home ISP, HomeNet false 192.168.1.20 -55 Home ISP,"
                + " Cafe true 192.168.1.20 -55 null, Cafe false 192.168.1.20 -55 null]", rows.toString());

        PromiseImpl usage = new PromiseImpl();
        app.getDataUsagePackage().dataUsageModule.getDataUsage(usage);
        assertEquals("{\"mobileBytes\":2000,\"wifiBytesBySSID\":{\"HomeNet\":5000,\"Cafe\":700}}", usage.getValue());
        assertEquals("AppExit", app.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE).getString(Settings.KEY_CLOSE_REASON, null));

        // counters that turn unsupported (-1) as Wi-Fi is left count no negative difference
        traffic(-1, -1);
        connect(ConnectivityManager.TYPE_MOBILE, null);
        usage = new PromiseImpl();
        app.getDataUsagePackage().dataUsageModule.getDataUsage(usage);
        // The usage is the same as before, so the -1 readings neither took away nor added bytes.
        assertEquals("{\"mobileBytes\":2000,\"wifiBytesBySSID\":{\"HomeNet\":5000,\"Cafe\":700}}", usage.getValue());
    }

    @Test
    public void vpnProfileIsStoredOnceAndNotOverwritten() throws Exception {
        // The profile is kept as a JSON string under VPNPROFILE in the VPNService preferences.
        SharedPreferences preferences = app.getSharedPreferences("VPNService", Context.MODE_PRIVATE);
        // With nothing stored, storeVPNProfile writes a profile with server, sharedSecret, user
        // and password fields.
        app.storeVPNProfile();
        JSONObject profile = new JSONObject(preferences.getString("VPNPROFILE", null));
        assertEquals("203.0.113.10 <shared-secret> vpnuser <password>", profile.getString("server") + " "
                + profile.getString("sharedSecret") + " " + profile.getString("user") + " " + profile.getString("password"));

        // A profile already stored, even one with only a server field, is left as it is by the
        // next call.
        preferences.edit().putString("VPNPROFILE", "{\"server\":\"vpn.example.org\"}").commit();
        app.storeVPNProfile();
        assertEquals("{\"server\":\"vpn.example.org\"}", preferences.getString("VPNPROFILE", null));
    }
}
