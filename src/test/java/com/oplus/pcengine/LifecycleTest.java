/*
 * Checks how the service winds down and how it reacts to the system. Unbinding kills the app and
 * arms an idle alarm that stops the service. Destroy disconnects and stops the container and the
 * image copy. Package and user-switch broadcasts stop the service, and network callbacks keep the
 * container's DNS property in step. Stops are counted from the service's own log lines.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.oplus.pcengine.service.ImageCopyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;

/** Idle exit, system events, DNS. */
public class LifecycleTest extends ServiceTestBase {

    /**
     * Counts stopRdpSdkService log entries, one per stop, so several broadcasts can be told apart.
     */
    private static long stops() {
        return ShadowLog.getLogsForTag("RdpSdkService").stream().filter(item -> item.msg.startsWith("stopRdpSdkService")).count();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unbindKillsAppAndArmsTenMinuteAlarmThatStopsService() throws Exception {
        register("/sdcard/a.docx");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        controller.unbind();
        assertTrue(rdpCalls().contains(rdp("windowSysCmd", 0, "0xF800")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Ten minutes after unbind, measured on the elapsed-time clock and able to wake the
        // device.
        assertEquals(SystemClock.elapsedRealtime() + 600_000, alarm.getTriggerAtMs());

        // Registering again before the alarm fires is expected to cancel it.
        assertTrue(binder.registerCallback(client, LAUNCHER, "/sdcard/a.docx"));
        assertNull(alarms.getNextScheduledAlarm());

        controller.unbind();
        // Fires the alarm's PendingIntent directly instead of moving the clock; the service must
        // then stop itself.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyDisconnectsAndStopsContainerAndImageCopy() throws Exception {
        SystemProperties.set("vendor.oplus.pcengine.copy_file_state_config", "1");
        register("/sdcard/a.docx");
        String disconnect = rdp("disconnect");

        destroy();

        assertTrue(rdpCalls().contains(disconnect));
        // Destroy is expected to set container.start back to 0 and to stop ImageCopyService, which
        // the copy-state property at 1 had started.
        assertEquals("0", SystemProperties.get("vendor.oplus.pcengine.container.start"));
        assertEquals(ImageCopyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void launcherDataClearedOrRemovedOrUserSwitchStopsService() throws Exception {
        register("/sdcard/a.docx");

        // Data cleared for another package is ignored; only the launcher's package counts.
        broadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.example.other")));
        assertEquals(0, stops());
        broadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + LAUNCHER)));
        assertEquals(1, stops());
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + LAUNCHER)));
        assertEquals(2, stops());
        // The user switch stops the service as well, and by now the launcher has been told exit
        // type 3.
        broadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        assertEquals(3, stops());
        assertTrue(callback.calls().contains("NotifyAppExit(3)"));
    }

    private static final String DNS = "persist.vendor.oplus.pcengine.a2lrootfs.dns";
    private ConnectivityManager cm;
    private Network network;

    /**
     * Gives the active network the internet capability before any link change is delivered.
     */
    private void internet() {
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
    }

    private void dnsChangesTo(String... servers) throws Exception {
        LinkProperties link = new LinkProperties();
        for (String server : servers) {
            link.addDnsServer(InetAddress.getByName(server));
        }
        shadowOf(cm).setLinkProperties(network, link);
        // Pushes the new link properties to every registered network callback, as the system would
        // on a change.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLinkPropertiesChanged(network, link));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changedDnsListIsWrittenJoinedBySpacesAndALostNetworkForgetsIt() throws Exception {
        internet();
        dnsChangesTo("8.8.8.8", "1.1.1.1");
        assertEquals("8.8.8.8 1.1.1.1", SystemProperties.get(DNS));
        // Overwriting the property shows whether an identical list is written again; it isn't, so
        // the value stays unchanged.
        SystemProperties.set(DNS, "unchanged");
        dnsChangesTo("8.8.8.8", "1.1.1.1");
        assertEquals("unchanged", SystemProperties.get(DNS));

        // The same servers in another order count as a change and are written in the new order.
        dnsChangesTo("1.1.1.1", "8.8.8.8");
        assertEquals("1.1.1.1 8.8.8.8", SystemProperties.get(DNS));

        SystemProperties.set(DNS, "unchanged");
        // After a lost network and a new one, the last list is written again, so losing the
        // network made the service forget the list it had.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1.1.1 8.8.8.8", SystemProperties.get(DNS));
    }
}
