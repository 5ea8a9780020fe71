package com.oplus.pcengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** J10: the container's events reach every registered callback. */
public class EventsTest extends ServiceTestBase {

    @Test
    public void containerEventsReachEveryCallback() throws Exception {
        register("/sdcard/a.docx");
        Recorder second = new Recorder();
        assertTrue(binder.registerCallback(second, LAUNCHER, "/sdcard/a.docx"));

        impl.OnWindowCommit(7, 0, 1, 2, 300, 200);
        assertTrue(rdpCalls().contains(rdp("createWindowContext", 7, 0, 1, 2, 300, 200)));
        impl.OnWindowDestroy(7);
        impl.OnWindowMinimize(7);
        impl.OnWindowMaximize(7);
        impl.OnWindowPlayMode(7, true);
        impl.OnTextCursorUpdate(7, 5, 6);
        impl.OnImeUpdate(7);
        impl.OnSurfaceGraphicsUpdate(7, 0, 0, 10, 10);
        impl.OnCursorUpdate(1, 2, 16, 8);
        impl.OnPdfPathReceived("/sdcard/a.pdf");
        impl.notifyPdfPathReceived("/sdcard/b.pdf");

        for (Recorder client : List.of(callback, second)) {
            assertTrue(client.calls().containsAll(List.of("NotifyWindowCommit(7, 1, 2, 300, 200)",
                    "NotifyWindowDestroy(7)", "NotifyWindowMinimize(7)", "NotifyWindowMaximize(7)",
                    "NotifyWindowPlayMode(7, true)", "NotifyTextCursorUpdate(7, 5, 6)", "NotifyImeUpdate(7)",
                    "NotifySurfaceGraphicsUpdate(7, 0, 0, 10, 10)", "NotifyCursorUpdate(1, 2)",
                    "PdfPathReceived(/sdcard/a.pdf)", "PdfPathReceived(/sdcard/b.pdf)")));
            assertEquals(16, client.cursor.getWidth());
            assertEquals(Bitmap.Config.ARGB_8888, client.cursor.getConfig());
        }
        assertTrue(rdpCalls().contains(rdp("updateCursor", 1, 2, 16, 8)));

        Thread.sleep(150);
        int before = boosts();
        impl.OnGraphicsUpdate(1, 0, 0, 10, 10, 40);
        assertEquals(before + 1, boosts());
        assertTrue(ShadowLog.getLogsForTag("UAHResClient").get(before).msg.contains("timeout=100"));
    }
}
