/*
 * Drives the service through the launcher's binder proxy. It checks what reaches the container,
 * from the calls LibFreeRDP logs, and what the launcher hears, from the recording callback.
 * Covered are connecting on registerCallback, starting the app on a live instance, retrying a
 * failed start, restarting the container when no start result comes, reporting app exits, and
 * handling connection failure and disconnect. Each test first registers once, which connects and
 * waits for a successful start result. container() then swaps in a listener whose flags make
 * connects, answers or start statuses fail.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.SystemProperties;

import com.oplus.pcengine.service.ImageCopyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

/** Register and connect, app start result, app exit, recovery, disconnect. */
public class ConnectionTest extends ServiceTestBase {
    /**
     * System property that the tests expect the service to set to 1 when it restarts the
     * container, and back to 0 on destroy.
     */
    private static final String CONTAINER_START = "vendor.oplus.pcengine.container.start";
    private static final String WPS = "/usr/bin/wps";

    /**
     * Counts connect calls on every instance, so each reconnect adds one; rdp() would only match
     * the newest instance.
     */
    private static long connects() {
        return rdpCalls().stream().filter(call -> call.startsWith("connect(")).count();
    }

    @Test
    public void registerConnectsThenStartsAppOnLiveInstance() throws Exception {
        // Set before registering; with it at 1 the test expects ImageCopyService to appear among
        // the started services.
        SystemProperties.set("vendor.oplus.pcengine.copy_file_state_config", "1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("9.9.9.9"));
        // The active network's DNS servers are what the test expects the service to copy into the
        // DNS property when it connects.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

        register("/sdcard/a.docx");

        assertTrue(rdpCalls().contains(rdp("connect", "/sdcard/a.docx")));
        assertEquals("9.9.9.9", SystemProperties.get("persist.vendor.oplus.pcengine.a2lrootfs.dns").trim());
        // The service may connect to the IME socket after registerCallback returns, so this waits
        // for the accepted channel before checking started services.
        await(() -> imeClient != null);
        assertEquals(ImageCopyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A second registerCallback on a connected instance returns true and starts the app at
        // once with the new path, with no new connect.
        assertTrue(binder.registerCallback(client, LAUNCHER, "/sdcard/b.docx"));
        assertTrue(rdpCalls().contains(rdp("startApplicationProgram", WPS, "", "/sdcard/b.docx", 0)));
        assertEquals("1", SystemProperties.get("vendor.oplus.pcengine.window.size.reset"));
    }

    @Test
    public void onlyTheLauncherMayCallAndTheCallbackMustBeGiven() throws Exception {
        register("/sdcard/a.docx");
        shadowOf(app.getPackageManager()).setNameForUid(LAUNCHER_UID + 1, "com.example.other");
        ShadowBinder.setCallingUid(LAUNCHER_UID + 1);
        // A caller whose uid maps to a package other than the launcher is refused, both for
        // registration and for input.
        assertThrows(SecurityException.class, () -> binder.registerCallback(client, LAUNCHER, "/sdcard/other.docx"));
        assertThrows(SecurityException.class, () -> binder.sendKeyEvent(29, true));

        ShadowBinder.setCallingUid(LAUNCHER_UID);
        // A null callback fails even from the launcher; connects() still at 1 shows that none of
        // the refused calls started a connection.
        assertThrows(NullPointerException.class, () -> binder.registerCallback(null, LAUNCHER, "/sdcard/other.docx"));
        assertEquals(1, connects());

        // A rejected call leaves the launcher's start path for the reconnect.
        impl.OnConnectionFailure(0);
        assertTrue(rdpCalls().contains(rdp("connect", "/sdcard/a.docx")));
    }

    @Test
    public void failedAppStartIsKilledAndRetriedThreeTimesThenReported() throws Exception {
        register("/sdcard/a.docx");
        // From now on every start result the container passes on reports status 1, whatever status
        // it actually received.
        container().startStatus = 1;

        // Each failed result is followed by a kill, so the first failure plus three failed retries
        // give four kills and three restarts before status 1 reaches the launcher.
        impl.OnAppStartResult(1, 0);

        callback.await("NotifyWpsStartResult(1)");
        assertEquals(3, Collections.frequency(rdpCalls(), rdp("startApplicationProgram", WPS, "", "", 0)));
        assertEquals(4, Collections.frequency(rdpCalls(), rdp("windowSysCmd", 0, "0xF800")));
    }

    @Test
    public void noStartResultWithinTwoSecondsRestartsContainerWhoseDisconnectKeepsService() throws Exception {
        register("/sdcard/a.docx");
        // The container now swallows every connect and start answer, so only the service's own
        // timeout can act.
        container().answers = false;
        impl.OnAppStartResult(1, 0);
        assertEquals(1, connects());

        // Moving the main looper two seconds ahead fires the start-result timeout, which is
        // expected to reconnect and set the container start property.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, connects());
        assertEquals("1", SystemProperties.get(CONTAINER_START));
        // A disconnect during this restart must neither report exit type 2 nor stop the service,
        // unlike a plain disconnect.
        impl.OnDisconnected(0);
        assertFalse(callback.calls().contains("NotifyAppExit(2)"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void exitOfLastStartedAppIsReportedOthersIgnored() throws Exception {
        register("/sdcard/a.docx");

        // An exit with an fd that isn't the last started app's is ignored; the kill that follows
        // yields exactly one exit report, of type 0.
        impl.OnServerAppExit(0, 12345);
        binder.windowSysCmd(0, 0xF800);

        callback.await("NotifyAppExit(0)");
        assertEquals(1, Collections.frequency(callback.calls(), "NotifyAppExit(0)"));
    }

    @Test
    public void startWaitsUpTo200msForThePreviousAppsExit() throws Exception {
        register("/sdcard/a.docx");
        // Starting b leaves an app running whose exit has not been reported yet.
        assertTrue(binder.registerCallback(client, LAUNCHER, "/sdcard/b.docx"));

        long start = System.nanoTime();
        // With no exit reported for b, starting c is expected to block for about 200 ms before
        // going ahead; the 190 ms bound leaves room for timer jitter.
        assertTrue(binder.registerCallback(client, LAUNCHER, "/sdcard/c.docx"));
        assertTrue(System.nanoTime() - start >= 190_000_000L);

        // This time an exit arrives from another thread after 30 ms, which ends the wait early, so
        // starting d returns well under 190 ms.
        new Thread(() -> {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
            impl.OnServerAppExit(0, 1);
        }).start();
        start = System.nanoTime();
        assertTrue(binder.registerCallback(client, LAUNCHER, "/sdcard/d.docx"));
        assertTrue(System.nanoTime() - start < 190_000_000L);
        assertTrue(rdpCalls().contains(rdp("startApplicationProgram", WPS, "", "/sdcard/d.docx", 0)));
    }

    @Test
    public void connectionFailureReconnectsThenRestartsThenResetsContainerThenReportsExit() throws Exception {
        register("/sdcard/a.docx");
        // From here on every connect attempt is turned into a failure.
        container().connects = false;

        impl.OnConnectionFailure(0);

        // Traced by the counts: one connect from registration, 20 failed reconnects, then a
        // container restart with one connect and 20 more retries, and only then the reset request.
        await(25000, () -> "1".equals(SystemProperties.get("vendor.oplus.pcengine.container.reset")));
        assertEquals(1 + 20 + 1 + 20, connects());
        // Reporting the reset as done lets the service try one more connect and 20 retries before
        // it gives up with exit type 1.
        SystemProperties.set("vendor.oplus.pcengine.container.reset.state", "1");
        await(25000, () -> callback.calls().contains("NotifyAppExit(1)"));
        assertEquals(1 + 20 + 1 + 20 + 1 + 20, connects());
        assertEquals("1", SystemProperties.get(CONTAINER_START));
    }

    @Test
    public void disconnectReportsExitAndStopsService() throws Exception {
        register("/sdcard/a.docx");

        // A disconnect outside any restart reports exit type 2 and stops the service.
        impl.OnDisconnected(0);

        assertTrue(callback.calls().contains("NotifyAppExit(2)"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
