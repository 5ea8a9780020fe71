/*
 * Checks that input and window-control calls made through the binder reach LibFreeRDP on the
 * newest instance, in call order. Input without a connected instance must be dropped, and
 * container events must fan out to every registered callback. Boosts are counted from the
 * UAHResClient log, one entry each, and the timeout in that entry shows which kind was asked for.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Input, window control, events to clients. */
public class InputTest extends ServiceTestBase {

    @Test
    public void inputReachesContainerInOrderAfterOneThrottledBoost() throws Exception {
        register("/sdcard/a.docx");
        // Sleeping 600 ms, longer than the 500 ms boost timeout, so boosts from registration no
        // longer throttle the next input.
        Thread.sleep(600);
        int before = boosts();

        binder.sendCursorEvent(1, 10, 20, 5);
        binder.sendKeyEvent(29, true);
        binder.sendUnicodeKeyEvent(0x4e2d, false);

        awaitRdpCall(rdp("sendUnicodeKeyEvent", 0x4e2d, false));
        List<String> calls = rdpCalls();
        assertTrue(calls.indexOf(rdp("sendCursorEvent", 1, 10, 20, 5)) < calls.indexOf(rdp("sendKeyEvent", 29, true)));
        assertTrue(calls.indexOf(rdp("sendKeyEvent", 29, true)) < calls.indexOf(rdp("sendUnicodeKeyEvent", 0x4e2d, false)));
        // Three input calls in one window give a single boost, and its log entry asks for a 500 ms
        // timeout.
        assertEquals(before + 1, boosts());
        assertTrue(ShadowLog.getLogsForTag("UAHResClient").get(before).msg.contains("timeout=500"));

        // Another 600 ms later the throttle has lapsed, so one key event is enough for a fresh
        // boost.
        Thread.sleep(600);
        binder.sendKeyEvent(29, false);
        assertEquals(before + 2, boosts());
    }

    @Test
    public void inputWithoutInstanceIsDropped() throws Exception {
        binder.sendCursorEvent(1, 10, 20, 5);
        binder.sendKeyEvent(29, true);
        binder.sendUnicodeKeyEvent(0x4e2d, false);
        // Gives any queued input time to reach LibFreeRDP; none of it may, because nothing has
        // been registered.
        Thread.sleep(100);

        assertTrue(rdpCalls().stream().noneMatch(call -> call.startsWith("send")));
    }

    @Test
    public void windowControlReachesContainer() throws Exception {
        register("/sdcard/a.docx");

        binder.startApplicationProgram("/usr/bin/et", "/sdcard/b.xlsx", 1);
        // The surface passed is null; only the id and the three flags appear in the logged call.
        binder.setGraphicsSurface(3, null, true, false, true);
        binder.releaseSurface(3);
        // destroyWindow is expected to reach the container as destroyWindowContext.
        binder.destroyWindow(3);
        binder.setWindowState(3, 2);
        binder.resizeWindow(3, 0, 40, 800, 600);
        binder.windowActivate(3, false);
        binder.windowSysCmd(3, 0xF030);

        awaitRdpCall(rdp("windowSysCmd", 3, "0xF030"));
        List<String> calls = rdpCalls();
        assertTrue(calls.containsAll(List.of(rdp("startApplicationProgram", "/usr/bin/et", "", "/sdcard/b.xlsx", 1),
                rdp("setGraphicsSurface", 3, true, false, true), rdp("releaseSurface", 3), rdp("destroyWindowContext", 3),
                rdp("setWindowState", 3, 2), rdp("windowActivate", 3, false))));
        // resizeWindow must be followed directly by windowActivate(3, true), which is separate
        // from the explicit windowActivate(3, false) logged earlier.
        assertEquals(calls.indexOf(rdp("resizeWindow", 3, 0, 40, 800, 600)) + 1, calls.indexOf(rdp("windowActivate", 3, true)));
    }


    @Test
    public void containerEventsReachEveryCallback() throws Exception {
        register("/sdcard/a.docx");
        Recorder second = new Recorder();
        // A second callback registered by the launcher with the same path; every event below must
        // reach both recorders.
        assertTrue(binder.registerCallback(IRdpSdkServiceCallback.Stub.asInterface(remote(second)), LAUNCHER, "/sdcard/a.docx"));

        // A window commit also makes the service create a window context on the container with all
        // six arguments, while the launcher gets the id and geometry without the second argument.
        impl.OnWindowCommit(7, 0, 1, 2, 300, 200);
        assertTrue(rdpCalls().contains(rdp("createWindowContext", 7, 0, 1, 2, 300, 200)));
        impl.OnWindowDestroy(7);
        impl.OnWindowMinimize(7);
        impl.OnWindowMaximize(7);
        impl.OnWindowPlayMode(7, true);
        impl.OnTextCursorUpdate(7, 5, 6);
        impl.OnImeUpdate(7);
        impl.OnSurfaceGraphicsUpdate(7, 0, 0, 10, 10);
        // The launcher gets an ARGB_8888 bitmap of the 16 by 8 size plus the position, and the
        // container gets updateCursor with all four values.
        impl.OnCursorUpdate(1, 2, 16, 8);
        impl.OnPdfPathReceived("/sdcard/a.pdf");
        // Both the container-side event and the direct notify method must produce PdfPathReceived.
        impl.notifyPdfPathReceived("/sdcard/b.pdf");

        for (Recorder recorder : List.of(callback, second)) {
            assertTrue(recorder.calls().containsAll(List.of("NotifyWindowCommit(7, 1, 2, 300, 200)",
                    "NotifyWindowDestroy(7)", "NotifyWindowMinimize(7)", "NotifyWindowMaximize(7)",
                    "NotifyWindowPlayMode(7, true)", "NotifyTextCursorUpdate(7, 5, 6)", "NotifyImeUpdate(7)",
                    "NotifySurfaceGraphicsUpdate(7, 0, 0, 10, 10)", "NotifyCursorUpdate(1, 2)",
                    "PdfPathReceived(/sdcard/a.pdf)", "PdfPathReceived(/sdcard/b.pdf)")));
            assertEquals(16, recorder.cursor.getWidth());
            assertEquals(8, recorder.cursor.getHeight());
            assertEquals(Bitmap.Config.ARGB_8888, recorder.cursor.getConfig());
        }
        assertTrue(rdpCalls().contains(rdp("updateCursor", 1, 2, 16, 8)));

        // Sleeping 150 ms, beyond the 100 ms timeout a graphics boost asks for, so
        // OnGraphicsUpdate must request exactly one new boost.
        Thread.sleep(150);
        int before = boosts();
        impl.OnGraphicsUpdate(1, 0, 0, 10, 10, 40);
        assertEquals(before + 1, boosts());
        assertTrue(ShadowLog.getLogsForTag("UAHResClient").get(before).msg.contains("timeout=100"));
    }
}
