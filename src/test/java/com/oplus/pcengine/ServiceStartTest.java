/*
 * Checks what a start command does. It sets the container's health, heartbeat and start
 * properties, registers the package and user-switch receivers and one network callback, starts the
 * server and posts the foreground notification. It also checks how the answer to the notification
 * permission screen leads either to the foreground or to a toast. That screen is read from the
 * activities the application has started since the service was created.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemProperties;

import androidx.core.app.NotificationCompat;

import com.oplus.pcengine.permission.PermissionActivity;
import com.oplus.pcengine.receiver.PackageChangeMonitor;
import com.oplus.pcengine.receiver.UserSwitchMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The service's start; the notification permission. */
public class ServiceStartTest extends ServiceTestBase {
    private static final String[] NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void startRunsInitAndPostsForegroundNotification() {
        controller.startCommand(0, 1);

        // Init is expected to leave these three properties at exactly these values.
        assertEquals("10", SystemProperties.get("vendor.oplus.pcengine.health"));
        assertEquals("1", SystemProperties.get("vendor.oplus.pcengine.heartbeat"));
        assertEquals("1", SystemProperties.get("vendor.oplus.pcengine.container.start"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PackageChangeMonitor));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof UserSwitchMonitor));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback is registered, which is the one the DNS tracking uses.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // startServer may be logged after startCommand returns, so the check waits for it.
        awaitRdpCall("startServer()");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.oplus.pcengine", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    }

    @Test
    public void grantedNotificationPermissionMakesServiceForeground() {
        PermissionActivity activity = openPermissionScreen();
        // Before the permission answer, the service is not expected to be in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A grant makes the service post its notification and the activity finish.
        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_GRANTED});

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedNotificationPermissionShowsToastAndStaysInBackground() {
        PermissionActivity activity = openPermissionScreen();

        activity.onRequestPermissionsResult(1, NOTIFICATIONS, new int[]{PackageManager.PERMISSION_DENIED});

        assertNull(shadowOf(service).getLastForegroundNotification());
        // A refusal leaves the service in the background, shows the permission toast and still
        // finishes the activity.
        assertEquals(app.getString(R.string.post_notification_permission_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private PermissionActivity openPermissionScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the exact intent the service sent, and on create it must ask
        // for POST_NOTIFICATIONS alone.
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started).create().get();
        assertArrayEquals(NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        return activity;
    }
}
