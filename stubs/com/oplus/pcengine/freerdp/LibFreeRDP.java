/*
 * Stand-in for the native RDP client library (the JNI bridge to FreeRDP) and the Linux container
 * behind it, which are the device's and are not rebuilt here. Only the members that the project
 * calls are present. Each call logs itself with its arguments (tag "LibFreeRDP"). Like the native
 * library, it answers on its own thread and never inside the call: connect gives OnPreConnect,
 * OnConnectionSuccess and OnAppStartResult(0, new fd); startApplicationProgram gives
 * OnAppStartResult(0, new fd); windowSysCmd with SC_KILL gives OnServerAppExit(0, last fd);
 * disconnect gives OnDisconnecting and OnDisconnected. Other calls return true or nothing.
 */
package com.oplus.pcengine.freerdp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class LibFreeRDP {
    private static final String TAG = "LibFreeRDP";
    private static final int SC_KILL = 0xF800;

    private static final AtomicLong sNextInstance = new AtomicLong();
    private static final AtomicLong sNextFd = new AtomicLong();
    private static volatile long sLastFd;
    private static volatile UIEventListener sUIEventListener;
    private static volatile EventListener sEventListener;
    private static final ExecutorService sCallbackThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Connection and app life-cycle events.
     */
    public interface EventListener {
        void OnPreConnect(long instance);
        void OnConnectionSuccess(long instance);
        void OnConnectionFailure(long instance);
        void OnDisconnecting(long instance);
        void OnDisconnected(long instance);
        void OnAppStartResult(int status, long fd);
        void OnServerAppExit(int status, long fd);
    }

    /**
     * Window, graphics, input method and clipboard events of the remote desktop.
     */
    public interface UIEventListener {
        void OnSettingsChanged(int width, int height, int bpp);
        void OnGraphicsUpdate(long instance, int x, int y, int width, int height, int stride);
        void OnGraphicsResize(int width, int height, int bpp);
        void OnRemoteClipboardChanged(String data, byte[] image);
        void OnWindowCommit(int windowId, int parentWindowId, int x, int y, int width, int height);
        void OnWindowDestroy(int windowId);
        void OnWindowMinimize(int windowId);
        void OnWindowMaximize(int windowId);
        void OnWindowPlayMode(int windowId, boolean isPlayMode);
        void OnTextCursorUpdate(int windowId, int x, int y);
        void OnImeUpdate(int windowId);
        void OnCursorUpdate(int xPos, int yPos, int width, int height);
        void OnSurfaceGraphicsUpdate(int windowId, int x, int y, int width, int height);
        void OnPdfPathReceived(String pdfPath);
    }

    private static void log(String call, Object... args) {
        String list = Arrays.toString(args);
        Log.d(TAG, call + "(" + list.substring(1, list.length() - 1) + ")");
    }

    /**
     * The listener is taken when the call is made, so an answer goes to whoever made the call.
     */
    private static void answer(Consumer<EventListener> call) {
        EventListener listener = sEventListener;
        if (listener != null) {
            sCallbackThread.execute(() -> call.accept(listener));
        }
    }

    public static void setUIEventListener(UIEventListener listener) {
        sUIEventListener = listener;
    }

    public static void setEventListener(EventListener listener) {
        sEventListener = listener;
    }

    public static void startServer() {
        log("startServer");
    }

    public static long newInstance(Context context) {
        long instance = sNextInstance.incrementAndGet();
        log("newInstance", instance);
        return instance;
    }

    public static void setConnectionInfo(Context context, long inst) {
        log("setConnectionInfo", inst);
    }

    public static boolean connect(long inst, String connectionInfo) {
        log("connect", inst, connectionInfo);
        long fd = sLastFd = sNextFd.incrementAndGet();
        answer(listener -> {
            listener.OnPreConnect(inst);
            listener.OnConnectionSuccess(inst);
            listener.OnAppStartResult(0, fd);
        });
        return true;
    }

    public static void disconnect(long inst) {
        log("disconnect", inst);
        answer(listener -> {
            listener.OnDisconnecting(inst);
            listener.OnDisconnected(inst);
        });
    }

    public static void freeInstance(long inst) {
        log("freeInstance", inst);
    }

    public static void startApplicationProgram(long inst, String program, String workDir, String args, int winFlag) {
        log("startApplicationProgram", inst, program, workDir, args, winFlag);
        long fd = sLastFd = sNextFd.incrementAndGet();
        answer(listener -> listener.OnAppStartResult(0, fd));
    }

    public static boolean windowSysCmd(long inst, int windowId, int syscmd) {
        log("windowSysCmd", inst, windowId, "0x" + Integer.toHexString(syscmd).toUpperCase());
        if (syscmd == SC_KILL) {
            long fd = sLastFd;
            answer(listener -> listener.OnServerAppExit(0, fd));
        }
        return true;
    }

    public static void sendCursorEvent(long inst, int mouseCode, int x, int y, int windowId) {
        log("sendCursorEvent", inst, mouseCode, x, y, windowId);
    }

    public static void sendKeyEvent(long inst, int keyCode, boolean isDown) {
        log("sendKeyEvent", inst, keyCode, isDown);
    }

    public static void sendUnicodeKeyEvent(long inst, int keyCode, boolean isDown) {
        log("sendUnicodeKeyEvent", inst, keyCode, isDown);
    }

    public static void sendClipboardData(long inst, String mimeType, String data) {
        log("sendClipboardData", inst, mimeType, data);
    }

    public static void resizeWindow(long inst, int windowId, int x, int y, int width, int height) {
        log("resizeWindow", inst, windowId, x, y, width, height);
    }

    public static boolean windowActivate(long inst, int windowId, boolean activateWindow) {
        log("windowActivate", inst, windowId, activateWindow);
        return true;
    }

    public static void updateGraphics(long inst, int windowId, Bitmap bitmap, int x, int y, int w, int h) {
        log("updateGraphics", inst, windowId, x, y, w, h);
    }

    public static boolean createWindowContext(long inst, int windowId, int parentWindowId, int x, int y, int width, int height) {
        log("createWindowContext", inst, windowId, parentWindowId, x, y, width, height);
        return true;
    }

    public static void destroyWindowContext(long inst, int windowId) {
        log("destroyWindowContext", inst, windowId);
    }

    public static void cleanupAllWindowContext(long inst) {
        log("cleanupAllWindowContext", inst);
    }

    public static void setWindowState(long inst, int windowId, int windowState) {
        log("setWindowState", inst, windowId, windowState);
    }

    public static void setGraphicsSurface(long inst, int windowId, Surface surface, boolean isHwSurface, boolean useDRM, boolean useShd) {
        log("setGraphicsSurface", inst, windowId, isHwSurface, useDRM, useShd);
    }

    public static void releaseSurface(long inst, int windowId) {
        log("releaseSurface", inst, windowId);
    }

    public static boolean updateGraphicsSurface(long inst, int windowId, int x, int y, int w, int h) {
        log("updateGraphicsSurface", inst, windowId, x, y, w, h);
        return true;
    }

    public static boolean updateCursor(long inst, Bitmap cursor, int xOffset, int yOffset, int w, int h) {
        log("updateCursor", inst, xOffset, yOffset, w, h);
        return true;
    }
}
