/*
 * Robolectric tests of the launcher activity, driven through Device. Launching opens the web app's
 * address in the installed browser. When Play services give no definite answer, a dialog shows and
 * nothing is cached; a cached false skips both the dialog and the token request. Push setup
 * creates the default notification channel at once, except for an enabled browser whose version
 * starts with 72 or 74, where it waits half a second.
 */
package com.taldetix.meteodrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import android.content.Intent;

import java.time.Duration;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Test
    public void launcherOpensTheWebAppInTheBrowser() throws Exception {
        Device.installBrowser("120.0.6099.43", true);
        Device.startFirebase();
        Device.launch();
        Intent opened = Device.opened();
        assertEquals(Device.BROWSER, opened.getPackage());
        assertEquals("https://app.weatherapp.example", opened.getDataString());
    }

    @Test
    public void playServicesAnswerIsCachedOnlyWhenDefinite() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Device.startFirebase();
        Device.launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.contains("PlayServices_Ok"));
        // tokenAsked reads Firebase's captured log, so false means no token request reached
        // Firebase Messaging.
        assertFalse(PushRegistrationTest.tokenAsked());

        // A cached false must be taken as final: the next launch shows no second dialog and still
        // asks for no token.
        prefs.edit().putBoolean("PlayServices_Ok", false).apply();
        int shown = ShadowDialog.getShownDialogs().size();
        Device.launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(PushRegistrationTest.tokenAsked());
    }

    /** Whether push setup made the default channel before the main looper's clock moved on. */
    private boolean channelRightAfterLaunch() throws Exception {
        // The channel outlives a launch within one test, so it is deleted first to make each call
        // measure only this launch.
        notifications.deleteNotificationChannel("default_channel");
        Device.launch();
        boolean now = notifications.getNotificationChannel("default_channel") != null;
        // Advancing the paused main looper by 500 ms runs any delayed push setup, so the channel
        // must exist afterwards in every case, while `now` records whether it existed before the
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(notifications.getNotificationChannel("default_channel"));
        return now;
    }

    @Test
    public void pushSetupWaitsHalfASecondOnlyForChrome72To74() throws Exception {
        // No browser is installed yet here, so setup must be immediate.
        assertTrue(channelRightAfterLaunch());
        for (String version : new String[] {"71.0.3578", "72.0.3626", "74.0.3729", "75.0.3770"}) {
            Device.installBrowser(version, true);
            // The version string is the assertion message. Versions 71 and 75 must create the
            // channel at once; 72 and 74 must create it only after the delay.
            assertEquals(version, !version.startsWith("72") && !version.startsWith("74"), channelRightAfterLaunch());
        }
        // A disabled browser, even at version 73, leaves push setup immediate.
        Device.installBrowser("73.0.3683", false);
        assertTrue(channelRightAfterLaunch());
    }
}
