package com.oplus.pcengine;

import static org.junit.Assert.*;

import android.os.SystemProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** J13 the IME channel, J14 URLs from the container's pipe, J18 the debug log switch. */
public class ImeTest extends ServiceTestBase {
    private static final byte[] LOG_OFF = {2, 0, 0, 0, 4, '0'};

    /** A message from the container: little-endian ints, then any further bytes. */
    private void sendToService(int[] ints, byte... tail) throws Exception {
        ByteBuffer message = ByteBuffer.allocate(ints.length * 4 + tail.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : ints) {
            message.putInt(value);
        }
        imeClient.write(message.put(tail).flip());
    }

    private long imeActiveCalls() {
        return callback.calls().stream().filter(call -> call.startsWith("NotifyImeActive(")).count();
    }

    @Test
    public void logSwitchThenTextFramesGoToImeSocket() throws Exception {
        register("/sdcard/a.docx");
        assertArrayEquals(LOG_OFF, readIme(6));

        binder.sendInputContent("中a");
        binder.sendInputEnd();

        assertArrayEquals(new byte[]{0, 0, 0, 0, 4, (byte) 0xe4, (byte) 0xb8, (byte) 0xad, 'a', 1, 0, 0, 0, 0}, readIme(9 + 5));
    }

    @Test
    public void imeMessageGivesOnlyItsLastStateAndLogsTheCursorRect() throws Exception {
        register("/sdcard/a.docx");
        readIme(6);

        sendToService(new int[]{0, 5, 6, 70, 80});
        await(() -> ShadowLog.getLogsForTag("RdpSdkServiceImpl").stream()
                .anyMatch(item -> item.msg.equals("onDataReceived: cursorRect->height: 80")));
        assertEquals(0, imeActiveCalls());

        sendToService(new int[]{2, 7, 1}, (byte) 9, (byte) 9);
        callback.await("NotifyImeActive(1)");
        assertEquals(1, imeActiveCalls());
    }

    @Test
    public void debugLogSwitchReachesContainerAndImeSocket() throws Exception {
        register("/sdcard/a.docx");
        assertArrayEquals(LOG_OFF, readIme(6));

        SystemProperties.set("persist.sys.assert.panic", "true");
        await(8000, () -> rdpCalls().contains(rdp("windowSysCmd", 0, "0xF810")));
        assertArrayEquals(new byte[]{2, 0, 0, 0, 4, '1'}, readIme(6));

        SystemProperties.set("persist.sys.assert.panic", "0");
        await(8000, () -> rdpCalls().contains(rdp("windowSysCmd", 0, "0xF820")));
        assertArrayEquals(LOG_OFF, readIme(6));
    }


    @Test
    public void urlLinesFromPipeAreSentToLauncher() throws Exception {
        Path ads = Path.of("/dev/osl/ads");
        Files.write(ads, List.of("https://example.com/doc?id=1", "hello", "file:///tablet/Documents/a.pdf"));
        try {
            register("/sdcard/a.docx");

            callback.await("NotifyOpenUrl(file:///tablet/Documents/a.pdf)");
            assertEquals(List.of("NotifyOpenUrl(https://example.com/doc?id=1)", "NotifyOpenUrl(file:///tablet/Documents/a.pdf)"),
                    callback.calls().stream().filter(call -> call.startsWith("NotifyOpenUrl")).collect(Collectors.toList()));
        } finally {
            destroy();
            Files.delete(ads);
        }
    }
}
