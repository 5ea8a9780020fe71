package com.oplus.pcengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.oplus.pcengine.service.ImageCopyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** J15 idle exit, J16 system events. */
public class LifecycleTest extends ServiceTestBase {

    private static long stops() {
        return ShadowLog.getLogsForTag("RdpSdkService").stream().filter(item -> item.msg.startsWith("stopRdpSdkService")).count();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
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
        assertEquals(SystemClock.elapsedRealtime() + 600_000, alarm.getTriggerAtMs());

        assertTrue(binder.registerCallback(callback, LAUNCHER, "/sdcard/a.docx"));
        assertNull(alarms.getNextScheduledAlarm());

        controller.unbind();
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
        assertEquals("0", SystemProperties.get("vendor.oplus.pcengine.container.start"));
        assertEquals(ImageCopyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void launcherDataClearedOrRemovedOrUserSwitchStopsService() throws Exception {
        register("/sdcard/a.docx");

        broadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.example.other")));
        assertEquals(0, stops());
        broadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:" + LAUNCHER)));
        assertEquals(1, stops());
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + LAUNCHER)));
        assertEquals(2, stops());
        broadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        assertEquals(3, stops());
        assertTrue(callback.calls().contains("NotifyAppExit(3)"));
    }
}
