package com.oplus.pcengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemProperties;

import androidx.core.app.NotificationCompat;

import com.oplus.pcengine.receiver.PackageChangeMonitor;
import com.oplus.pcengine.receiver.UserSwitchMonitor;

import org.junit.Test;

/** J1: the service's start. */
public class ServiceStartTest extends ServiceTestBase {

    @Test
    public void startRunsInitAndPostsForegroundNotification() {
        controller.startCommand(0, 1);

        assertEquals("10", SystemProperties.get("vendor.oplus.pcengine.health"));
        assertEquals("1", SystemProperties.get("vendor.oplus.pcengine.heartbeat"));
        assertEquals("1", SystemProperties.get("vendor.oplus.pcengine.container.start"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PackageChangeMonitor));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof UserSwitchMonitor));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        awaitRdpCall("startServer()");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.oplus.pcengine", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    }
}
