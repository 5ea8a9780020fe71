/*
 * Static pass-through to LibFreeRDP with no state of its own. createInst returns a long handle,
 * and the other methods with an inst parameter forward that handle to the matching native call.
 * connect sets connection info from the Context before connecting, and window contexts, surfaces,
 * input and clipboard calls are addressed by windowId within that handle. startApplicationProgram
 * is the one method with extra logic: it may write a system property before launching. disConnect
 * and freeInst pass the handle back for teardown.
 */
package com.oplus.pcengine.rdp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import com.oplus.pcengine.freerdp.LibFreeRDP;
import com.oplus.pcengine.utils.SystemPropertiesHelper;

public class FreeRdp {

    /**
     * Written with the value "1" only when startApplicationProgram is called with winFlag 0.
     */
    private static final String WPS_WINDOW_SIZE_KEY = "vendor.oplus.pcengine.window.size.reset";
    private static final String WPS_WINDOW_SIZE_VALUE = "1";

    /**
     * The returned long is the handle that every inst parameter in this class expects.
     */
    public static long createInst(Context context) {
        return LibFreeRDP.newInstance(context);
    }

    /**
     * Both native calls use the same handle, and connection info is always set before connect
     * runs; the boolean is the native connect result.
     */
    public static boolean connect(Context context, long inst, String connectionInfo) {
        LibFreeRDP.setConnectionInfo(context, inst);
        return LibFreeRDP.connect(inst, connectionInfo);
    }

    /**
     * Neither registration takes a handle: each listener is set on LibFreeRDP as a whole, not on
     * one instance.
     */
    public static void registerCallBack(LibFreeRDP.UIEventListener listener) {
        LibFreeRDP.setUIEventListener(listener);
    }

    public static void registerEventCallBack(LibFreeRDP.EventListener listener) {
        LibFreeRDP.setEventListener(listener);
    }

    public static void sendCursorEvent(long inst, int mouseCode, int x, int y, int windowId) {
        LibFreeRDP.sendCursorEvent(inst, mouseCode, x, y, windowId);
    }

    public static void sendKeyEvent(long inst, int keyCode, boolean isDown) {
        LibFreeRDP.sendKeyEvent(inst, keyCode, isDown);
    }

    public static void sendUnicodeKeyEvent(long inst, int keyCode, boolean isDown) {
        LibFreeRDP.sendUnicodeKeyEvent(inst, keyCode, isDown);
    }

    public static void sendClipboardData(long inst, String mimeType, String data) {
        LibFreeRDP.sendClipboardData(inst, mimeType, data);
    }

    public static void startApplicationProgram(long inst, String program, String args, int winFlag) {
        // The property is written before the native launch, so it is already set when the program
        // starts. Any other winFlag leaves it as it was; it is not reset.
        if (winFlag == 0) {
            SystemPropertiesHelper.set(WPS_WINDOW_SIZE_KEY, WPS_WINDOW_SIZE_VALUE);
        }
        // The third argument is always an empty string; program and args are passed through
        // unchanged.
        LibFreeRDP.startApplicationProgram(inst, program, "", args, winFlag);
    }

    public static void resizeWindow(long inst, int windowId, int x, int y, int width, int height) {
        LibFreeRDP.resizeWindow(inst, windowId, x, y, width, height);
    }

    public static boolean windowActivate(long inst, int windowId, boolean activateWindow) {
        return LibFreeRDP.windowActivate(inst, windowId, activateWindow);
    }

    public static boolean windowSysCmd(long inst, int windowId, int syscmd) {
        return LibFreeRDP.windowSysCmd(inst, windowId, syscmd);
    }

    public static void updateGraphics(long inst, int windowId, Bitmap bitmap, int x, int y, int w, int h) {
        LibFreeRDP.updateGraphics(inst, windowId, bitmap, x, y, w, h);
    }

    public static boolean createWindowContext(long inst,  int windowId, int parentWindowId, int x,
                                    int y, int width, int height) {
        return LibFreeRDP.createWindowContext(inst, windowId, parentWindowId, x, y, width, height);
    }

    public static void destroyWindowContext(long inst, int windowId) {
        LibFreeRDP.destroyWindowContext(inst, windowId);
    }

    /**
     * Works on every window context of the handle, while destroyWindowContext removes only the one
     * for windowId.
     */
    public static void cleanupAllWindowContext(long inst) {
        LibFreeRDP.cleanupAllWindowContext(inst);
    }

    public static void setWindowState(long inst, int windowId, int windowState) {
        LibFreeRDP.setWindowState(inst, windowId, windowState);
    }

    /**
     * The three flags are forwarded unchanged; how they are read is up to LibFreeRDP.
     */
    public static void setGraphicsSurface(long inst, int windowId, Surface surface, boolean isHwSurface, boolean useDRM, boolean useShd) {
        LibFreeRDP.setGraphicsSurface(inst, windowId, surface, isHwSurface, useDRM, useShd);
    }

    public static void releaseSurface(long inst, int windowId) {
        LibFreeRDP.releaseSurface(inst, windowId);
    }

    public static boolean updateGraphicsSurface(long inst, int windowId, int x, int y, int w, int h) {
        return LibFreeRDP.updateGraphicsSurface(inst, windowId, x, y, w, h);
    }

    public static boolean updateCursor(long inst, Bitmap cursor, int xOffset, int yOffset, int w, int h) {
        return LibFreeRDP.updateCursor(inst, cursor, xOffset, yOffset, w, h);
    }

    public static void disConnect(long inst) {
        LibFreeRDP.disconnect(inst);
    }

    public static void freeInst(long inst) {
        LibFreeRDP.freeInstance(inst);
    }
}
