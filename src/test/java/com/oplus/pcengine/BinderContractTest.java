package com.oplus.pcengine;

import static org.junit.Assert.*;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;

import java.util.List;

/**
 * Both binder interfaces carry every call across a process boundary. Every test calls the
 * service and gets its callbacks through the two proxies; these are the calls that the other
 * tests do not make.
 */
public class BinderContractTest extends ServiceTestBase {

    @Test
    public void launcherInAnotherProcessRegistersAndUnregistersThroughProxies() throws Exception {
        assertFalse(binder instanceof IRdpSdkService.Stub);
        assertFalse(client instanceof IRdpSdkServiceCallback.Stub);
        register("/sdcard/a.docx");

        binder.unregisterCallback();
        impl.OnWindowDestroy(3);

        assertFalse(callback.calls().contains("NotifyWindowDestroy(3)"));
    }

    @Test
    public void callbacksThatNoJobSendsCrossTheBoundary() throws Exception {
        client.NotifyGraphicsResize(1, 640, 480);
        client.NotifyWestonConnectStatus(false);
        client.PdfPathReceived(null);

        assertEquals(List.of("NotifyGraphicsResize(1, 640, 480)", "NotifyWestonConnectStatus(false)", "PdfPathReceived(null)"),
                callback.calls());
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
