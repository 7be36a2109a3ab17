/*
 * Robolectric tests of push messages that become notifications, and of the activity a tap opens.
 * FirebaseService.onMessageReceived posts notification 88 on the default channel, with high
 * priority and auto-cancel. Its tap intent targets CustomTwaDynamicActivity and carries the
 * destination path. Nothing is posted without POST_NOTIFICATIONS or when the title is empty.
 * CustomTwaDynamicActivity opens that path, or the app's address when no path is given, in the
 * browser as a trusted web activity, then finishes and unbinds its connection;
 * createDefaultChannel can run repeatedly and still leaves one channel.
 */
package com.taldetix.meteodrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String PAGE = "https://www.weatherapp.example/alerts/rome";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Builds a message whose data holds every key NotificationPayload reads; only the title
     * varies, so passing an empty one makes the payload invalid.
     */
    private static RemoteMessage message(String title) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("text", "Heavy rain from 6 pm");
        data.putString("ticker", "Storm warning");
        data.putString("destinationPath", PAGE);
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensItsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupService(FirebaseService.class).onMessageReceived(message("Storm"));

        // Robolectric keeps posted notifications by id, and 88 is the id the service must use, so
        // a missing post gives null here and fails on extras.
        Notification posted = shadowOf(notifications).getNotification(88);
        assertEquals("Storm", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Heavy rain from 6 pm", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Storm warning", posted.tickerText);
        assertEquals("default_channel", posted.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, posted.priority);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent gives the intent the PendingIntent wraps, so the tap target is checked
        // without firing it.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CustomTwaDynamicActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PAGE, tap.getStringExtra("destinationPath"));
    }

    @Test
    public void nothingIsPostedForAnInvalidPayloadOrWithoutPermission() {
        FirebaseService service = Robolectric.setupService(FirebaseService.class);
        // This message arrives before the permission is granted, so it must be dropped.
        service.onMessageReceived(message("Storm"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted now, but the empty title fails isValid; the final count of 0
        // covers both messages.
        service.onMessageReceived(message(""));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Runs CustomTwaDynamicActivity through its lifecycle, lets the main looper deliver the
     * browser connection, destroys the activity and returns the intent it started.
     */
    private static Intent openDynamic(Intent intent) {
        ActivityController<CustomTwaDynamicActivity> controller =
                Robolectric.buildActivity(CustomTwaDynamicActivity.class, intent).create();
        // On a device a finishing activity is destroyed, with its connection, before the browser connects.
        assertFalse(controller.get().isFinishing());
        controller.start().resume().visible();
        // The activity must be finishing only after the looper has run, that is, after the
        // connection was delivered and the browser opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Destroying here lets the caller check afterwards that the service connection was
        // released.
        controller.destroy();
        return Device.opened();
    }

    @Test
    public void notificationTapOpensTheDestinationInATwa() {
        Device.installBrowser("120.0.1", true);
        Intent opened = openDynamic(new Intent().putExtra("destinationPath", PAGE));
        assertEquals(Device.BROWSER, opened.getPackage());
        assertEquals(PAGE, opened.getDataString());
        // The session id travels as a PendingIntent, whose request code must be 45.
        assertEquals(45, shadowOf(opened.<android.app.PendingIntent>getParcelableExtra(
                "android.support.customtabs.extra.SESSION_ID")).getRequestCode());
        // The additional trusted origins sent to the browser must include this third-party origin.
        assertTrue(opened.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS)
                .contains("https://openweathermap.org/"));
        // After destroy, no connection stays bound and exactly one was unbound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Without a destinationPath extra, the launch falls back to the app's root address.
        assertEquals("https://app.weatherapp.example", openDynamic(new Intent()).getDataString());
    }

    @Test
    public void defaultChannelIsCreatedOnce() {
        // Calling twice must still leave one channel, because creating a channel with an id that
        // already exists adds no second one.
        FirebaseService.createDefaultChannel(app);
        FirebaseService.createDefaultChannel(app);

        assertEquals(1, notifications.getNotificationChannels().size());
        NotificationChannel channel = notifications.getNotificationChannel("default_channel");
        assertEquals("Weather alerts", channel.getName());
        assertEquals(app.getString(R.string.default_channel_desc), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertTrue(channel.canShowBadge());
    }
}
