/*
 * Checks that TutorialActivity, once set up, shows its OK text and title in the OpenSans SemiBold
 * face from TypefaceManager, contains the tutorial video view, locks to portrait and finishes when
 * OK is clicked. It also checks that a device-admin-disabled broadcast to AppDeviceAdminReceiver
 * later starts an uninstall request for the app's own package.
 */
package com.lorderen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import com.lorderen.R;
import com.lorderen.Utils.FontsTypeface;
import com.lorderen.Utils.TypefaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tutorial screen as Android opens it, and the device admin receiver as the system calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndDeviceAdminTest {

    @Test
    public void tutorialShowsItsViewsInTheShippedFontAndOkClosesIt() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity activity = controller.get();

        // assertSame on the views below requires the identical Typeface object, so the manager
        // must hand out one instance per font, and that font must not be the platform default.
        Typeface font = TypefaceManager.getInstance(activity.getAssets()).getTypeFace(FontsTypeface.OpenSans_SemiBold);
        assertNotSame(Typeface.DEFAULT, font);
        TextView ok = activity.findViewById(R.id.ok_text);
        assertSame(font, ok.getTypeface());
        assertSame(font, ((TextView) activity.findViewById(R.id.title_content)).getTypeface());
        assertNotNull(activity.findViewById(R.id.tutorial_video));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        assertFalse(activity.isFinishing());
        // performClick returns true only when a click listener is set, and the click must make the
        // activity finish.
        assertTrue(activity.findViewById(R.id.ok_button).performClick());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void disabledAdminAsksToUninstallTheAppAfterItsDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the component makes the broadcast go straight to the app's receiver.
        Intent disabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)
                .setComponent(new ComponentName(app, AppDeviceAdminReceiver.class));
        app.sendBroadcast(disabled);
        shadowOf(Looper.getMainLooper()).idle();

        Intent uninstall = null;
        // The uninstall request arrives after a delay, so the test checks for a started activity
        // every 100 ms for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; uninstall == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            uninstall = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.lorderen", uninstall.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver rather
        // than an activity.
        assertTrue((uninstall.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
