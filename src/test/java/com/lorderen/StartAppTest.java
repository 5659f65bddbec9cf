package com.lorderen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.lorderen.RNDataUsage.DataUsageModule;
import com.lorderen.RNReactLogging.RNReactLoggingModule;
import com.lorderen.RNWakeLock.RNWakeLockModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in Robolectric as Android would: the manifest's MainApplication, then the
 * launcher MainActivity through create, start and resume, which brings up the React host. Prints
 * what came up. README: mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Creates the provider that the manifest declares for Firebase's default app, as Android does when
     * the app's process starts: Robolectric creates none of the manifest's providers.
     */
    static void createFirebaseInitProvider() throws ClassNotFoundException {
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.lorderen.firebaseinitprovider", 0);
        Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
    }

    @Test
    public void start() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        createFirebaseInitProvider();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ReactContext reactContext = activity.getReactContext();
        List<String> modules = new ArrayList<>();
        for (NativeModule module : reactContext.getNativeModules()) {
            modules.add(module.getName());
        }
        System.out.println("Started " + application.getClass().getName() + ", " + activity.getLocalClassName()
                + " resumed; React modules: " + String.join(", ", modules));

        assertSame(activity, MainActivity.instance);
        assertNotNull(MainActivity.permissionUtils);
        assertTrue(reactContext.hasActiveCatalystInstance());
        assertTrue(modules.containsAll(Arrays.asList("AlarmTimerModule", "RNBluetoothModule", "RNPermissionModule",
                "RNSignalModule", "RNSpeedTest", "FCMessagingModule", "RNWakeLockModule", "RNReactLoggingModule",
                "DataUsageModule")));
        assertSame(application.getRnReactLoggingModule(), reactContext.getNativeModule(RNReactLoggingModule.class));
        assertSame(application.getDataUsagePackage().dataUsageModule, reactContext.getNativeModule(DataUsageModule.class));
        assertSame(application.getWakeLockPackage().wakeLockModule, reactContext.getNativeModule(RNWakeLockModule.class));
    }
}
