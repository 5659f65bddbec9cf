/*
 * Shared fixture for the speed-test suites. start() starts one loopback HTTP server for the whole
 * JVM and points the SDK at its base URL. It also saves a remote config whose server list and
 * result uploads go to that server, grants permissions and feeds a GPS fix. wifi() makes Wi-Fi the
 * active network with gateway 127.0.0.1. await() polls a condition while draining the Robolectric
 * main looper, and Recorder turns a listener interface into a proxy that logs each call. Tests
 * call start() in setUp and stop() in tearDown; the server stays up between tests.
 */
package com.bradania.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.SettingsStore;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import loopback.LoopbackServer;

/**
 * Test support for the speed jobs: the loopback replacement with a config naming its server list
 * and log base, Wi-Fi on a network whose gateway is 127.0.0.1, and a listener that records calls.
 */
public final class SpeedLoopback {

    /**
     * Static, so one server on one ephemeral port serves every test in the JVM; start() creates it
     * only while it is still null.
     */
    private static HttpServer server;

    /** Starts the replacement once, points the SDK at it, stores the config and gives a location fix. */
    public static String start() throws Exception {
        if (server == null)
            server = LoopbackServer.start(0, null);
        String base = LoopbackServer.baseUrl(server);
        System.setProperty("bradania.server", base);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // Both settings blocks are limited to this app's package through appIds, so the saved
        // config applies to the app under test.
        String apps = "\"appIds\":[\"" + app.getPackageName() + "\"]";
        // getServers points at base + "/servers", and sendingResults points at the bare base URL.
        Config config = new Gson().fromJson("{\"checkInterval\":86400,\"settings\":{\"getServers\":{\"url\":\"" + base
                + "/servers\"," + apps + "},\"sendingResults\":{\"url\":\"" + base + "\"," + apps + "}}}", Config.class);
        SettingsStore.getInstance(app).saveConfig(config);
        // The saved config is stamped with the current time.
        SettingsStore.getInstance(app).setConfigTimestamp(System.currentTimeMillis());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        return base;
    }

    /** Leaves the SDK's own server URLs to the next test. */
    public static void stop() {
        System.clearProperty("bradania.server");
    }

    /** Wi-Fi as the active network, its DHCP gateway 127.0.0.1. */
    public static void wifi(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address as a little-endian int, so the low byte 0x7F is the first
        // octet and 0x01 the last, which gives 127.0.0.1.
        dhcp.gateway = 0x0100007F;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:5e:10:00:01");
        shadowOf(info).setSSID("loopback");
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setLinkSpeed(433);
        shadowOf(context.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Runs the main looper until done or timeoutMs passed; false on timeout. */
    public static boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The timeout is checked before each idle, so a condition that is already true returns at
        // once, and a timeout of zero still idles the looper once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            // Idling runs whatever the SDK posted to the main thread; callbacks delivered there
            // would never arrive if the loop only slept.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    public static List<String> posted(String path) {
        return LoopbackServer.posted(path);
    }

    /** Records each call of a listener interface: method name to its last arguments. */
    public static final class Recorder {
        /**
         * Concurrent collections, because the SDK invokes the proxy from its own threads while the
         * test thread reads.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public final Map<String, Object[]> args = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
                // equals compares proxies by identity and hashCode is the identity hash, so the
                // SDK can store and compare the listener.
                if (method.getDeclaringClass() == Object.class)
                    return method.getName().equals("equals") ? proxy == a[0] : System.identityHashCode(proxy);
                // A no-argument method arrives with a null array and is stored as an empty one; a
                // later call of the same method replaces the earlier arguments.
                args.put(method.getName(), a == null ? new Object[0] : a);
                calls.add(method.getName());
                // Returning null suits void listener methods.
                return null;
            });
        }

        public Object arg(String method) {
            // Has a value only after the method has been called at least once, so callers wait for
            // the call first.
            return args.get(method)[0];
        }

        public boolean await(String method, long timeoutMs) throws InterruptedException {
            // Goes through SpeedLoopback.await so that callbacks posted to the main looper are
            // delivered while it waits.
            return SpeedLoopback.await(() -> calls.contains(method), timeoutMs);
        }
    }
}
