package com.oplus.pcengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;

import java.util.List;

/** J20: both binder interfaces carry every call across a process boundary. */
public class BinderContractTest extends ServiceTestBase {

    /** The binder as another process sees it: no local interface, every call through a parcel. */
    private static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void serviceCallsCrossTheBoundary() throws Exception {
        IRdpSdkService proxy = IRdpSdkService.Stub.asInterface(remote(binder.asBinder()));
        IRdpSdkServiceCallback callbackProxy = IRdpSdkServiceCallback.Stub.asInterface(remote(callback));
        assertFalse(proxy instanceof IRdpSdkService.Stub);

        assertFalse(proxy.registerCallback(callbackProxy, LAUNCHER, "/sdcard/a.docx"));
        callback.await("NotifyWpsStartResult(0)");
        proxy.sendCursorEvent(1, 10, 20, 5);
        proxy.sendKeyEvent(29, true);
        proxy.sendUnicodeKeyEvent(0x4e2d, false);
        proxy.sendClipboardData("hello", "text");
        proxy.sendMediaUri("/sdcard/media/a.png");
        proxy.sendInputContent("hi");
        proxy.sendInputEnd();
        controlWindow(proxy);

        assertWindowControlReachedContainer();
        assertTrue(rdpCalls().containsAll(List.of(rdp("sendCursorEvent", 1, 10, 20, 5), rdp("sendKeyEvent", 29, true),
                rdp("sendUnicodeKeyEvent", 0x4e2d, false), rdp("sendClipboardData", "text", "hello"))));
        assertArrayEquals(new byte[]{2, 0, 0, 0, 4, '0', 0, 0, 0, 0, 2, 'h', 'i', 1, 0, 0, 0, 0}, readIme(6 + 7 + 5));

        proxy.unregisterCallback();
        impl.OnWindowDestroy(3);
        assertFalse(callback.calls().contains("NotifyWindowDestroy(3)"));
        assertThrows(NullPointerException.class, () -> proxy.registerCallback(null, LAUNCHER, "/sdcard/a.docx"));
    }

    @Test
    public void callbackCallsCrossTheBoundary() throws Exception {
        IRdpSdkServiceCallback proxy = IRdpSdkServiceCallback.Stub.asInterface(remote(callback));
        Bitmap cursor = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);

        proxy.NotifySurfaceGraphicsUpdate(1, 2, 3, 4, 5);
        proxy.NotifyGraphicsResize(1, 640, 480);
        proxy.NotifyWindowCommit(2, 3, 4, 5, 6);
        proxy.NotifyWindowDestroy(3);
        proxy.NotifyWindowMinimize(4);
        proxy.NotifyWindowMaximize(5);
        proxy.NotifyWindowPlayMode(6, true);
        proxy.NotifyAppExit(2);
        proxy.NotifyWestonConnectStatus(false);
        proxy.NotifyTextCursorUpdate(7, 8, 9);
        proxy.NotifyImeUpdate(1);
        proxy.NotifyImeActive(3);
        proxy.NotifyOpenUrl("https://example.com/a");
        proxy.PdfPathReceived(null);
        proxy.NotifyCursorUpdate(cursor, 1, 2);
        proxy.NotifyWpsStartResult(1);

        assertEquals(List.of("NotifySurfaceGraphicsUpdate(1, 2, 3, 4, 5)", "NotifyGraphicsResize(1, 640, 480)",
                "NotifyWindowCommit(2, 3, 4, 5, 6)", "NotifyWindowDestroy(3)", "NotifyWindowMinimize(4)",
                "NotifyWindowMaximize(5)", "NotifyWindowPlayMode(6, true)", "NotifyAppExit(2)",
                "NotifyWestonConnectStatus(false)", "NotifyTextCursorUpdate(7, 8, 9)", "NotifyImeUpdate(1)",
                "NotifyImeActive(3)", "NotifyOpenUrl(https://example.com/a)", "PdfPathReceived(null)",
                "NotifyCursorUpdate(1, 2)", "NotifyWpsStartResult(1)"), callback.calls());
        assertEquals(4, callback.cursor.getWidth());
        assertEquals(2, callback.cursor.getHeight());
    }

    @Test
    public void parcelForAnotherInterfaceIsRefused() throws Exception {
        for (IBinder stub : List.of(binder.asBinder(), callback)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("com.example.IOther");
            data.writeInt(1);
            stub.transact(IBinder.FIRST_CALL_TRANSACTION + 7, data, reply, 0);
            assertThrows(SecurityException.class, reply::readException);
        }
        assertTrue(callback.calls().isEmpty());
    }
}
