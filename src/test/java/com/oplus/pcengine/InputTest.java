package com.oplus.pcengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** J8 input, J9 window control. */
public class InputTest extends ServiceTestBase {

    @Test
    public void inputReachesContainerInOrderAfterOneThrottledBoost() throws Exception {
        register("/sdcard/a.docx");
        Thread.sleep(600);
        int before = boosts();

        binder.sendCursorEvent(1, 10, 20, 5);
        binder.sendKeyEvent(29, true);
        binder.sendUnicodeKeyEvent(0x4e2d, false);

        awaitRdpCall(rdp("sendUnicodeKeyEvent", 0x4e2d, false));
        List<String> calls = rdpCalls();
        assertTrue(calls.indexOf(rdp("sendCursorEvent", 1, 10, 20, 5)) < calls.indexOf(rdp("sendKeyEvent", 29, true)));
        assertTrue(calls.indexOf(rdp("sendKeyEvent", 29, true)) < calls.indexOf(rdp("sendUnicodeKeyEvent", 0x4e2d, false)));
        assertEquals(before + 1, boosts());
        assertTrue(ShadowLog.getLogsForTag("UAHResClient").get(before).msg.contains("timeout=500"));

        Thread.sleep(600);
        binder.sendKeyEvent(29, false);
        assertEquals(before + 2, boosts());
    }

    @Test
    public void inputWithoutInstanceIsDropped() throws Exception {
        binder.sendCursorEvent(1, 10, 20, 5);
        binder.sendKeyEvent(29, true);
        binder.sendUnicodeKeyEvent(0x4e2d, false);
        Thread.sleep(100);

        assertTrue(rdpCalls().stream().noneMatch(call -> call.startsWith("send")));
    }

    @Test
    public void windowControlReachesContainer() throws Exception {
        register("/sdcard/a.docx");

        controlWindow(binder);

        assertWindowControlReachedContainer();
    }
}
