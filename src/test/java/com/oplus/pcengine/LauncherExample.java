/*
 * Runs a whole launcher session and prints it rather than asserting on it. It registers with a
 * start path, waits for a successful start, then sends clipboard text and an A key press and
 * release. Finally it unbinds and waits for the exit report. Everything LibFreeRDP logged and
 * every callback the launcher got is printed at the end, and echo prints callbacks as they arrive.
 */
package com.oplus.pcengine;

import android.view.KeyEvent;

import org.junit.Test;

/**
 * The start: plays the launcher's part under Robolectric and no more. Run it with
 * mvn -q test -Dtest=LauncherExample -DstartPath=/sdcard/Documents/report.docx -Dclip=hello
 */
public class LauncherExample extends ServiceTestBase {

    @Test
    public void run() throws Exception {
        // The start path and clipboard text come from -D system properties, with defaults for a
        // plain run.
        String startPath = System.getProperty("startPath", "/sdcard/Documents/report.docx");
        String clip = System.getProperty("clip", "hello from the launcher");
        callback.echo = System.out;

        System.out.println("registerCallback(" + startPath + ") -> " + binder.registerCallback(client, LAUNCHER, startPath));
        callback.await("NotifyWpsStartResult(0)");
        binder.sendClipboardData(clip, "text");
        binder.sendKeyEvent(KeyEvent.KEYCODE_A, true);
        binder.sendKeyEvent(KeyEvent.KEYCODE_A, false);
        // Waits until the key release has reached the container, so unbinding can't overtake the
        // input.
        awaitRdpCall(rdp("sendKeyEvent", KeyEvent.KEYCODE_A, false));
        // Unbinding as the launcher kills the app, and the session waits to see that reported as
        // exit type 0.
        controller.unbind();
        callback.await("NotifyAppExit(0)");

        System.out.println("The container (LibFreeRDP stand-in) got:");
        rdpCalls().forEach(call -> System.out.println("  " + call));
        System.out.println("The launcher got back:");
        callback.calls().forEach(call -> System.out.println("  " + call));
    }
}
