/*
 * Checks the IME socket traffic between the service and the container. This covers the debug-log
 * switch frame sent on connect and on a property change, input text frames, messages read back
 * from the container, and how the socket client handles a reconnect. It also checks that lines
 * from the ads file or FIFO reach the launcher as NotifyOpenUrl, with the line that isn't a URL
 * left out.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;

import android.os.SystemProperties;

import com.oplus.pcengine.input.InputUdsSocketClient;
import com.oplus.pcengine.utils.SystemPropertiesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/** The IME channel, URLs from the container's pipe, the debug log switch. */
public class ImeTest extends ServiceTestBase {
    /**
     * Frame the service is expected to write first on a new IME connection while the debug log is
     * off; with the log on, the same six bytes end in '1' instead.
     */
    private static final byte[] LOG_OFF = {2, 0, 0, 0, 1, '0'};

    /** A message from the container: little-endian ints, then any further bytes. */
    private void sendToService(int[] ints, byte... tail) throws Exception {
        // Four bytes for each int plus the tail; flip sets the limit so that write sends exactly
        // what was put.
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
        // The log switch frame comes first on the connection, so it is consumed before the text
        // frames are read.
        assertArrayEquals(LOG_OFF, readIme(6));

        binder.sendInputContent("中a");
        binder.sendInputEnd();

        // The content frame and the end frame arrive back to back, 9 + 5 bytes, with 中a in its
        // four-byte UTF-8 form.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 4, (byte) 0xe4, (byte) 0xb8, (byte) 0xad, 'a', 1, 0, 0, 0, 0}, readIme(9 + 5));
    }

    @Test
    public void imeMessageGivesOnlyItsLastStateAndLogsTheCursorRect() throws Exception {
        register("/sdcard/a.docx");
        readIme(6);

        // Five ints starting with 0 are only logged: the test waits for the last one, 80, to show
        // up as the cursor rect height, and expects no NotifyImeActive.
        sendToService(new int[]{0, 5, 6, 70, 80});
        await(() -> ShadowLog.getLogsForTag("RdpSdkServiceImpl").stream()
                .anyMatch(item -> item.msg.equals("onDataReceived: cursorRect->height: 80")));
        assertEquals(0, imeActiveCalls());

        // A message starting with 2 that carries extra ints and bytes must give exactly one
        // NotifyImeActive, with its last value, 1.
        sendToService(new int[]{2, 7, 1}, (byte) 9, (byte) 9);
        callback.await("NotifyImeActive(1)");
        assertEquals(1, imeActiveCalls());
    }

    @Test
    public void debugLogSwitchReachesContainerAndImeSocket() throws Exception {
        register("/sdcard/a.docx");
        assertArrayEquals(LOG_OFF, readIme(6));
        // Another watcher that stops watching when told: the service's listener is still told.
        SystemPropertiesHelper.addPropertyChangeListener(new SystemPropertiesHelper.OnPropertyChangeListener() {
            @Override
            public void onPropertyChanged(String key, String value) {
                SystemPropertiesHelper.removePropertyChangeListener(this);
            }
        });

        // Turning the panic property on is expected to send windowSysCmd 0xF810 to the container
        // and the log-on frame to the IME socket within eight seconds; turning it off gives 0xF820
        // and LOG_OFF.
        SystemProperties.set("persist.sys.assert.panic", "true");
        await(8000, () -> rdpCalls().contains(rdp("windowSysCmd", 0, "0xF810")));
        assertArrayEquals(new byte[]{2, 0, 0, 0, 1, '1'}, readIme(6));

        SystemProperties.set("persist.sys.assert.panic", "0");
        await(8000, () -> rdpCalls().contains(rdp("windowSysCmd", 0, "0xF820")));
        assertArrayEquals(LOG_OFF, readIme(6));
    }


    @Test
    public void urlLinesFromPipeAreSentToLauncher() throws Exception {
        Path ads = Path.of("/dev/osl/ads");
        // A regular file written before registration, so the service finds all three lines when it
        // starts; the launcher gets both URLs in file order and the plain line is skipped.
        Files.write(ads, List.of("https://example.com/doc?id=1", "hello", "file:///tablet/Documents/a.pdf"));
        try {
            register("/sdcard/a.docx");

            callback.await("NotifyOpenUrl(file:///tablet/Documents/a.pdf)");
            assertEquals(List.of("NotifyOpenUrl(https://example.com/doc?id=1)", "NotifyOpenUrl(file:///tablet/Documents/a.pdf)"),
                    callback.calls().stream().filter(call -> call.startsWith("NotifyOpenUrl")).collect(Collectors.toList()));
        } finally {
            // Destroys before deleting the file; the destroyed flag makes the later @After destroy
            // do nothing.
            destroy();
            Files.delete(ads);
        }
    }

    @Test
    public void listenerStartedByReconnectKeepsReadingWhenTheOldOneEndsLate() throws Exception {
        List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch release = new CountDownLatch(1);
        // The client is built directly rather than through the service, so the test controls when
        // connect is called a second time.
        InputUdsSocketClient client = new InputUdsSocketClient(new InputUdsSocketClient.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data) {
                received.add(data);
                // The first message holds its listener thread until the reconnect is done; the
                // reconnect's interrupt is kept for the listener's loop.
                boolean stopped = false;
                while (release.getCount() > 0) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        stopped = true;
                    }
                }
                if (stopped) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onError(IOException e) {
            }
        });
        client.connect();
        readIme(6);
        // Keeps the first accepted channel so the test can tell when the reconnect's channel
        // replaces it.
        SocketChannel first = imeClient;
        // Message 1 blocks the first listener thread inside onDataReceived until release is
        // counted down.
        sendToService(new int[]{1});
        await(() -> received.size() == 1);

        // Reconnects while the first listener is still blocked.
        client.connect();
        await(() -> imeClient != first);
        release.countDown();
        // Once released, the old listener sees the interrupt and leaves its loop; messages 2 and 3
        // on the new channel must still arrive, so the old loop's exit must not stop the new
        // listener.
        await(() -> ShadowLog.getLogsForTag("InputUdsSocketClient").stream()
                .anyMatch(item -> item.msg.equals("Exited data listening loop")));

        sendToService(new int[]{2});
        await(() -> received.size() == 2);
        sendToService(new int[]{3});
        await(() -> received.size() == 3);
        client.close();
    }

    @Test
    public void everyLineWrittenToThePipeArrivesAndStopLetsGoOfIt() throws Exception {
        Path ads = Path.of("/dev/osl/ads");
        // mkfifo must exist on the host; opening the FIFO for writing blocks until the service
        // opens it for reading.
        assertEquals(0, new ProcessBuilder("mkfifo", ads.toString()).start().waitFor());
        try {
            register("/sdcard/a.docx");
            try (OutputStream pipe = new FileOutputStream(ads.toFile())) {
                for (int i = 0; i < 20; i++) {
                    pipe.write(("https://example.com/" + i + "\n").getBytes(StandardCharsets.UTF_8));
                    pipe.flush();
                    // Each line is flushed on its own with a short pause, and all 20 must still be
                    // reported.
                    Thread.sleep(5);
                }
                callback.await("NotifyOpenUrl(https://example.com/19)");
                assertEquals(20, callback.calls().stream().filter(call -> call.startsWith("NotifyOpenUrl")).count());

                destroy();
                // After destroy the service has closed its read end, so a further write fails with
                // an IOException instead of blocking.
                assertThrows(IOException.class, () -> pipe.write("https://example.com/late\n".getBytes(StandardCharsets.UTF_8)));
            }
        } finally {
            destroy();
            Files.delete(ads);
        }
    }
}
