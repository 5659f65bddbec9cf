/*
 * Main Android application class for a React Native app: it supplies the React host with its list
 * of native packages, sets up shared helpers, logging and the database at startup, and tracks the
 * device's connection type and Wi-Fi SSID. A static instance, set in onCreate, gives other code
 * access to the shared thread pool, the current connection state and the data usage and wake lock
 * packages. setConnectionType and shuttingDown compare the stored previous state with the new one,
 * report the change to the data usage module and write Wi-Fi connect and disconnect records to the
 * database.
 */
package com.lorderen;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.BV.LinearGradient.LinearGradientPackage;
import com.agontuk.RNFusedLocation.RNFusedLocationPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.airbnb.android.react.maps.MapsPackage;
import com.cmcewen.blurview.BlurViewPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;
import com.horcrux.svg.SvgPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.ocetnik.timer.BackgroundTimerPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.sensors.RNSensorsPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.lorderen.RNAlarmTimer.AlarmTimerPackage;
import com.lorderen.RNBluetooth.RNBluetoothPackage;
import com.lorderen.RNCarrierInfo.RNCarrierInfoPackage;
import com.lorderen.RNDataUsage.DataUsagePackage;
import com.lorderen.RNDeviceInfo.RNDeviceInfo;
import com.lorderen.RNFCMessaging.FCMessagingPackage;
import com.lorderen.RNFileSystem.RNFileSystemPackage;
import com.lorderen.RNImagePicker.ImagePickerPackage;
import com.lorderen.RNListeners.ListenersPackage;
import com.lorderen.RNLocalNotification.NotificationPackage;
import com.lorderen.RNMisc.MiscPackage;
import com.lorderen.RNModal.MyMainReactPackage;
import com.lorderen.RNNetworkInfo.RNNetworkInfoPackage;
import com.lorderen.RNPermission.RNPermissionPackage;
import com.lorderen.RNReactLogging.RNReactLoggingModule;
import com.lorderen.RNReactLogging.RNReactLoggingPackage;
import com.lorderen.RNSignalInfo.RNSignalPackage;
import com.lorderen.RNSpeedTest.RNSpeedTestPackage;
import com.lorderen.RNSplashScreen.SplashScreenReactPackage;
import com.lorderen.RNWakeLock.RNWakeLockPackage;
import com.lorderen.Utils.Utils;
import com.lorderen.database.DbHelper;
import com.lorderen.database.WifiInfoRecord;
import com.lorderen.services.VpnUtils.VpnProfile;
import com.vydia.RNUploader.UploaderReactPackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.pgsqlite.SQLitePluginPackage;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Connection type codes held in mConnectionType; setConnectionType and shuttingDown act only
     * on MOBILE and WIFI, so DISCONNECTED and OTHERS pass through their branches without a data
     * usage update or database record.
     */
    public static final int NETWORK_CONNECTION_DISCONNECTED = 0;
    public static final int NETWORK_CONNECTION_MOBILE       = 1;
    public static final int NETWORK_CONNECTION_WIFI         = 2;
    public static final int NETWORK_CONNECTION_OTHERS       = 3;

    private static final String TAG                 = "MainApplication";
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static MainApplication instance;       // Singleton instance

    /**
     * Seeded in onCreate from Utils.getNetworkStatus and replaced only at the end of
     * setConnectionType, so while that method runs it still holds the previous type.
     */
    private int              mConnectionType        = NETWORK_CONNECTION_DISCONNECTED;
    /**
     * Only setConnectionType assigns this, so it stays null until that first call even if Wi-Fi is
     * already up at startup, and it becomes null again whenever the new type is not Wi-Fi.
     */
    private String           mCurrentSSID;
    private RNWakeLockPackage wakeLockPackage;

    private RNReactLoggingModule mRnReactLoggingModule;

    /**
     * Three threads per processor plus two; for example, 4 processors give 4 * 3 + 2 = 14 threads,
     * and tasks beyond that wait in the pool's queue.
     */
    private static final int THREAD_POOL_SIZE = (Runtime.getRuntime().availableProcessors() * 3) + 2;

    /**
     * Shared thread pool for background tasks.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    /**
     * DataUsage Package is responsible to update info about data usage.
     */
    private DataUsagePackage dataUsagePackage;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Kept in fields so the getters and setConnectionType reach the same instances the
            // React host registers; both fields stay null until the host calls getPackages, so
            // setConnectionType and shuttingDown depend on that call having happened.
            dataUsagePackage = new DataUsagePackage();
            wakeLockPackage = new RNWakeLockPackage();

            return Arrays.<ReactPackage>asList(
                    new LottiePackage(),
                    new MyMainReactPackage(),
                    new RNReactLoggingPackage(),
                    new RNSensorsPackage(),
                    new BlurViewPackage(),
                    new LinearGradientPackage(),
                    new SvgPackage(),
                    new BackgroundTimerPackage(),
                    new UploaderReactPackage(),
                    new RNDeviceInfo(),
                    new VectorIconsPackage(),
                    new SplashScreenReactPackage(),
                    new ImagePickerPackage(),
                    new RNCarrierInfoPackage(),
                    dataUsagePackage,
                    new RNNetworkInfoPackage(),
                    new SQLitePluginPackage(),
                    new ListenersPackage(),
                    new RNBluetoothPackage(),
                    new MiscPackage(),
                    new RNSignalPackage(),
                    new RNPermissionPackage(),
                    new AlarmTimerPackage(),
                    new RNCWebViewPackage(),
                    new RNGestureHandlerPackage(),
                    new FCMessagingPackage(),
                    new NotificationPackage(),
                    new MapsPackage(),
                    new RNFusedLocationPackage(),
                    new RNFileSystemPackage(),
                    new NetInfoPackage(),
                    new RNSpeedTestPackage(),
                    wakeLockPackage
            );
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the JavaScript entry module the host loads from the bundle.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so native libraries can be loaded before any React or other native code needs
        // them.
        SoLoader.init(this, /* native exopackage */ false);

        instance = this;

        // The context is handed to Utils before the logging module is built, and the module is
        // then registered with Utils, so later Utils calls such as Utils.e in
        // handleUncaughtException have both.
        Utils.setAppContext(getApplicationContext());
        mRnReactLoggingModule = new RNReactLoggingModule(getApplicationContext());
        Utils.setLoggingModule(mRnReactLoggingModule);

        mConnectionType = Utils.getNetworkStatus(getApplicationContext());

        // Opening the database.
        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        // The helper is opened once here at startup; later code fetches it again through
        // DbHelper.getInstance.
        dbHelper.open();

        // Clear records left over from a previous run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // These two tagged event records are cleared only on Android N (API 24) and later.
            dbHelper.clearEventRecordWithTag("BackgroundAppsInLastCheck");
            dbHelper.clearEventRecordWithTag("LastCheckTime");
        }

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Every thread's uncaught exception is routed here, which logs it and ends the
                // process.
                handleUncaughtException(thread, e);
            }
        });
    }

    /**
     * Runs the task on the shared thread pool.
     */
    public void execute(Runnable task) {
        // Runs the task on one of the fixed pool's threads; with all of them busy it waits in the
        // queue.
        mExecutor.execute(task);
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    /**
     * Uses the old values in mConnectionType and mCurrentSSID throughout and overwrites them only
     * at the end; the new SSID is read only when the new type is Wi-Fi, otherwise it stays null.
     */
    public void setConnectionType(int connectionType) {
        WifiInfoRecord infoRecord = new WifiInfoRecord();

        String newSSID = null;
        if (connectionType == NETWORK_CONNECTION_WIFI) {
            newSSID = Utils.getSSID(this);
        }
        // Below Android M the previous mobile or Wi-Fi session's usage is closed with
        // updateDataUsage, and otherwise a newly seen SSID goes to updateWifiList; on M and later,
        // updateWifiConnection gets the old and new SSID pair.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mConnectionType == NETWORK_CONNECTION_MOBILE || mConnectionType == NETWORK_CONNECTION_WIFI) {
                dataUsagePackage.dataUsageModule.updateDataUsage(mConnectionType, false, mCurrentSSID);
            } else if (mConnectionType != NETWORK_CONNECTION_WIFI && newSSID != null) {
                dataUsagePackage.dataUsageModule.updateWifiList(newSSID);
            }
        } else {
            dataUsagePackage.dataUsageModule.updateWifiConnection(mCurrentSSID, newSSID);
        }

        // Storing last Wifi Connection's SSID into db
        if (mConnectionType == NETWORK_CONNECTION_WIFI) {
            infoRecord.setSsid(mCurrentSSID);
            infoRecord.setIp(Utils.getIPAddress(this));
            infoRecord.setStrength(Utils.getCurrentSignalStrength(this));
            infoRecord.setTime(System.currentTimeMillis());
            infoRecord.setConnected(String.valueOf(false));
            infoRecord.setProvider(Utils.getProviderName(this, mCurrentSSID));

            DbHelper.getInstance(this).insertWifiInfoRecord(infoRecord);
        }
        // The record object from the disconnect branch is reused, but all six fields are set
        // again, so switching from Wi-Fi A to Wi-Fi B inserts A with connected "false" and then B
        // with connected "true".
        if (connectionType == NETWORK_CONNECTION_WIFI) {
            infoRecord.setSsid(newSSID);
            infoRecord.setIp(Utils.getIPAddress(this));
            infoRecord.setStrength(Utils.getCurrentSignalStrength(this));
            infoRecord.setTime(System.currentTimeMillis());
            infoRecord.setConnected(String.valueOf(true));
            infoRecord.setProvider(Utils.getProviderName(this, newSSID));

            DbHelper.getInstance(this).insertWifiInfoRecord(infoRecord);
        }

        // Done last because every step above needs the previous type and SSID; moving these up
        // would make the disconnect record carry the new SSID.
        mConnectionType = connectionType;
        mCurrentSSID = newSSID;
    }

    /**
     * Closes the current session with the stored state: below M it passes true as the second
     * argument to updateDataUsage for mobile or Wi-Fi, and on M and later it reports Wi-Fi to no
     * network; a Wi-Fi session also gets a disconnect record. The stored type and SSID are left
     * unchanged.
     */
    public void shuttingDown() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mConnectionType == NETWORK_CONNECTION_MOBILE || mConnectionType == NETWORK_CONNECTION_WIFI) {
                dataUsagePackage.dataUsageModule.updateDataUsage(mConnectionType, true, mCurrentSSID);
            }
        } else {
            if (mConnectionType == NETWORK_CONNECTION_WIFI) {
                dataUsagePackage.dataUsageModule.updateWifiConnection(mCurrentSSID, null);
            }
        }

        // Storing last Wifi Connection's SSID into db
        if (mConnectionType == NETWORK_CONNECTION_WIFI) {
            WifiInfoRecord infoRecord = new WifiInfoRecord();
            infoRecord.setSsid(mCurrentSSID);
            infoRecord.setIp(Utils.getIPAddress(this));
            infoRecord.setStrength(Utils.getCurrentSignalStrength(this));
            infoRecord.setTime(System.currentTimeMillis());
            infoRecord.setConnected(String.valueOf(false));
            infoRecord.setProvider(Utils.getProviderName(this, mCurrentSSID));

            DbHelper.getInstance(this).insertWifiInfoRecord(infoRecord);
        }
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public String getCurrentSSID() {
        return mCurrentSSID;
    }

    public DataUsagePackage getDataUsagePackage() {
        return dataUsagePackage;
    }

    public RNWakeLockPackage getWakeLockPackage() {
        return wakeLockPackage;
    }

    public void storeVPNProfile() {
        // Writes a default profile as JSON under the VPNPROFILE key of the private VPNService
        // preferences, but only when no profile is stored yet, so an existing one is never
        // replaced.
        SharedPreferences sharedPreferences = getSharedPreferences("VPNService", Context.MODE_PRIVATE);
        String sharedData = sharedPreferences.getString("VPNPROFILE", null);

        if (sharedData == null) {
            VpnProfile defaultProfile = new VpnProfile();
            defaultProfile.setServer("203.0.113.10");
            defaultProfile.setSharedSecret("<shared-secret>");
            defaultProfile.setUser("vpnuser");
            defaultProfile.setPassword("<password>");

            // commit writes the preferences synchronously; any exception is printed and nothing is
            // saved, so the next call tries again.
            try {
                Gson jsonSerializer = new Gson();
                String profileJson = jsonSerializer.toJson(defaultProfile);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("VPNPROFILE", profileJson);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs an uncaught exception and terminates the process.
     */
    public void handleUncaughtException(Thread thread, Throwable ex) {
        Utils.e(TAG, "Error occurred.", ex);
        // Ends the process right after logging instead of letting the default handler run;
        // System.exit follows as a second way to stop.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public RNReactLoggingModule getRnReactLoggingModule() {
        return mRnReactLoggingModule;
    }

}
