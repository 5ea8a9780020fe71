/*
 * Defines a Binder callback contract of sixteen notifications, covering windows, surface graphics,
 * cursor image, text cursor, input method state, URLs, PDF paths and app exit, along with the code
 * that carries them between processes. A caller gets an implementation from Stub.asInterface. In
 * the same process that is the Stub object itself; otherwise it is a Proxy that packs the
 * arguments into a Parcel and calls transact with a per-method code. On the receiving side
 * Stub.onTransact checks the interface token, reads the arguments back in the same order and calls
 * the abstract method a subclass implements. Only the surface graphics update is sent one-way;
 * every other call blocks until the receiver returns.
 */
package com.oplus.pcengine;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Each method throws RemoteException because a Proxy call can fail in transport. A local Stub call
 * is a plain Java call and only throws what the implementation throws.
 */
public interface IRdpSdkServiceCallback extends IInterface {
    /**
     * Serves as the interface token in every call and as the key for queryLocalInterface. Both
     * sides must use the identical string, or enforceInterface rejects the call.
     */
    public static final String DESCRIPTOR = "com.oplus.pcengine.IRdpSdkServiceCallback";

    /**
     * The only notification sent with FLAG_ONEWAY. A Proxy caller gets no reply, does not wait for
     * the receiver, and never sees an exception thrown by the implementation.
     */
    public void NotifySurfaceGraphicsUpdate(int windowId,int x,int y,int w,int h) throws RemoteException;
    public void NotifyGraphicsResize(int format,int w,int h) throws RemoteException;
    public void NotifyWindowCommit(int windowId,int x,int y,int width,int height) throws RemoteException;
    public void NotifyWindowDestroy(int windowId) throws RemoteException;
    public void NotifyWindowMinimize(int windowId) throws RemoteException;
    public void NotifyWindowMaximize(int windowId) throws RemoteException;
    public void NotifyWindowPlayMode(int windowId,boolean isPlayMode) throws RemoteException;
    public void NotifyAppExit(int app_exit_type) throws RemoteException;
    public void NotifyWestonConnectStatus(boolean connection_status) throws RemoteException;
    public void NotifyTextCursorUpdate(int pos_x,int pos_y,int rect_size) throws RemoteException;
    public void NotifyImeUpdate(int ime_state) throws RemoteException;
    public void NotifyImeActive(int ime_show) throws RemoteException;
    public void NotifyOpenUrl(String url) throws RemoteException;
    public void PdfPathReceived(String pdfpath) throws RemoteException;
    /**
     * The bitmap may be null. It travels behind a presence flag, so null arrives as null rather
     * than as an empty Bitmap.
     */
    public void NotifyCursorUpdate(Bitmap cursor_bitmap,int hotpoint_x,int hotpoint_y) throws RemoteException;
    public void NotifyWpsStartResult(int result) throws RemoteException;

    /**
     * Receiving half of the contract: a concrete subclass implements the sixteen methods, and this
     * class turns incoming transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements IRdpSdkServiceCallback {

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the object
         * itself. That lets asInterface skip marshalling in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

       /**
        * Returns null for a null binder, the local object when the binder lives in this process,
        * and otherwise a new Proxy. A new Proxy is created on each call, so two results for the
        * same remote binder are different objects that share one mRemote.
        */
       public static IRdpSdkServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check guards against a local object registered under this descriptor
            // that does not implement this interface. Such a binder falls through to a Proxy.
            if ((iin != null) && (iin instanceof IRdpSdkServiceCallback)) {
                return (IRdpSdkServiceCallback) iin;
            }
            // Here every method call becomes a Binder transaction, so arguments are copied and
            // RemoteException can occur.
            return new Proxy(binder);
        }

        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 to + 15 in declaration order. Proxy sends them
         * and onTransact switches on them, so both ends must agree on each value; renumbering
         * changes which method a given code reaches.
         */
        static final int TRANSACTION_NotifySurfaceGraphicsUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_NotifyGraphicsResize = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_NotifyWindowCommit = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_NotifyWindowDestroy = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_NotifyWindowMinimize = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_NotifyWindowMaximize = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_NotifyWindowPlayMode = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_NotifyAppExit = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_NotifyWestonConnectStatus = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_NotifyTextCursorUpdate = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_NotifyImeUpdate = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_NotifyImeActive = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_NotifyOpenUrl = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_PdfPathReceived = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_NotifyCursorUpdate = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_NotifyWpsStartResult = (IBinder.FIRST_CALL_TRANSACTION + 15);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry an interface token. Framework codes such as
            // INTERFACE_TRANSACTION are sent without one, so checking those would misread their
            // data.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Reads the token the Proxy wrote with writeInterfaceToken and throws if it does
                // not equal DESCRIPTOR. This must happen before any argument is read, because the
                // token sits at the front of the parcel.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query, which lets a caller check which interface this
                    // binder implements without making a real call.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_NotifySurfaceGraphicsUpdate: {
                    // Fields are read in exactly the order the Proxy wrote them: windowId, x, y,
                    // w, h. Swapping two reads would silently pass wrong values, since all five
                    // are plain ints.
                    int windowId = data.readInt();
                    int x = data.readInt();
                    int y = data.readInt();
                    int w = data.readInt();
                    int h = data.readInt();
                    this.NotifySurfaceGraphicsUpdate(windowId,x,y,w,h);
                    // No writeNoException here. The Proxy sends this code one-way without a reply
                    // parcel, so the caller does not wait for a result.
                    break;
                }
                case TRANSACTION_NotifyGraphicsResize: {
                    int format = data.readInt();
                    int w = data.readInt();
                    int h = data.readInt();
                    this.NotifyGraphicsResize(format,w,h);
                    // Writes the "no exception" marker that the Proxy's readException consumes. If
                    // the implementation throws instead, this line is never reached.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWindowCommit: {
                    int windowId = data.readInt();
                    int x = data.readInt();
                    int y = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    this.NotifyWindowCommit(windowId,x,y,width,height);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWindowDestroy: {
                    int windowId = data.readInt();
                    this.NotifyWindowDestroy(windowId);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWindowMinimize: {
                    int windowId = data.readInt();
                    this.NotifyWindowMinimize(windowId);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWindowMaximize: {
                    int windowId = data.readInt();
                    this.NotifyWindowMaximize(windowId);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWindowPlayMode: {
                    int windowId = data.readInt();
                    // Booleans travel as ints: the Proxy writes 1 or 0. Any nonzero value reads as
                    // true, so a peer sending 2 still means true.
                    boolean isPlayMode = data.readInt() != 0;
                    this.NotifyWindowPlayMode(windowId,isPlayMode);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyAppExit: {
                    int app_exit_type = data.readInt();
                    this.NotifyAppExit(app_exit_type);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWestonConnectStatus: {
                    // Same int encoding for the boolean: 0 is false, anything else is true.
                    boolean connection_status = data.readInt() != 0;
                    this.NotifyWestonConnectStatus(connection_status);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyTextCursorUpdate: {
                    int pos_x = data.readInt();
                    int pos_y = data.readInt();
                    int rect_size = data.readInt();
                    this.NotifyTextCursorUpdate(pos_x,pos_y,rect_size);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyImeUpdate: {
                    int ime_state = data.readInt();
                    this.NotifyImeUpdate(ime_state);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyImeActive: {
                    int ime_show = data.readInt();
                    this.NotifyImeActive(ime_show);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyOpenUrl: {
                    // readString returns null when the sender wrote a null String, so
                    // implementations of NotifyOpenUrl must accept a null url.
                    String url = data.readString();
                    this.NotifyOpenUrl(url);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_PdfPathReceived: {
                    // As with the URL, a null path written by the Proxy arrives here as null.
                    String pdfpath = data.readString();
                    this.PdfPathReceived(pdfpath);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyCursorUpdate: {
                    // Reads the presence flag first: 0 gives a null bitmap and skips creator
                    // parsing, nonzero builds the Bitmap. The hot-point ints follow the bitmap
                    // body, so the bitmap must be consumed first.
                    Bitmap cursor_bitmap = _Parcel.readTypedObject(data, Bitmap.CREATOR);
                    int hotpoint_x = data.readInt();
                    int hotpoint_y = data.readInt();
                    this.NotifyCursorUpdate(cursor_bitmap,hotpoint_x,hotpoint_y);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_NotifyWpsStartResult: {
                    int result = data.readInt();
                    this.NotifyWpsStartResult(result);
                    reply.writeNoException();
                    break;
                }
                default: {
                    // Unknown codes, including any above + 15, fall to Binder, which returns false
                    // so the transaction reports failure to the sender.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Reached only after a case ran its implementation and, for synchronous calls, wrote
            // the no-exception marker into reply.
            return true;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so handing out asBinder() lets another process obtain
            // a Proxy for this object.
            return this;
        }
        /**
         * Sending half used when the target lives in another process. Each method writes the token
         * and arguments in the order onTransact reads them, then calls transact with the matching
         * code.
         */
        private static class Proxy implements IRdpSdkServiceCallback {
            /**
             * The remote binder every call is sent through. It is set once in the constructor and
             * never replaced.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so passing a Proxy on through
                // Binder passes the original remote target.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // Returns the same constant the remote Stub answers to INTERFACE_TRANSACTION,
                // without a round trip.
                return DESCRIPTOR;
            }

            @Override
            public void NotifySurfaceGraphicsUpdate(int windowId,int x,int y,int w,int h) throws RemoteException {
                // Parcels come from a shared pool via obtain. Every path must recycle them, which
                // the finally block guarantees even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(w);
                    _data.writeInt(h);
                    // FLAG_ONEWAY with a null reply parcel makes transact return once the call is
                    // queued, without waiting for the receiver. That is why no reply parcel is
                    // obtained or recycled here.
                    mRemote.transact(Stub.TRANSACTION_NotifySurfaceGraphicsUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            @Override
            public void NotifyGraphicsResize(int format,int w,int h) throws RemoteException {
                // Synchronous pattern used by every method below: one parcel carries the arguments
                // and a second receives the status the Stub writes.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(format);
                    _data.writeInt(w);
                    _data.writeInt(h);
                    // Flag 0 makes this call block until the remote onTransact returns. A dead
                    // remote process surfaces here as RemoteException.
                    mRemote.transact(Stub.TRANSACTION_NotifyGraphicsResize, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply, or returns
                    // quietly after the writeNoException marker.
                    _reply.readException();
                    return;
                } finally {
                    // Both parcels go back to the pool after the reply is read. Using them after
                    // recycle would read pooled memory that may already serve another call.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void NotifyWindowCommit(int windowId,int x,int y,int width,int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_NotifyWindowCommit, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyWindowDestroy(int windowId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    mRemote.transact(Stub.TRANSACTION_NotifyWindowDestroy, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyWindowMinimize(int windowId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    mRemote.transact(Stub.TRANSACTION_NotifyWindowMinimize, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyWindowMaximize(int windowId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    mRemote.transact(Stub.TRANSACTION_NotifyWindowMaximize, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyWindowPlayMode(int windowId,boolean isPlayMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    // Encodes the boolean as 1 or 0. The Stub treats any nonzero value as true.
                    _data.writeInt((isPlayMode ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_NotifyWindowPlayMode, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyAppExit(int app_exit_type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(app_exit_type);
                    mRemote.transact(Stub.TRANSACTION_NotifyAppExit, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyWestonConnectStatus(boolean connection_status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1 or 0 boolean encoding as in play-mode updates.
                    _data.writeInt((connection_status ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_NotifyWestonConnectStatus, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyTextCursorUpdate(int pos_x,int pos_y,int rect_size) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pos_x);
                    _data.writeInt(pos_y);
                    _data.writeInt(rect_size);
                    mRemote.transact(Stub.TRANSACTION_NotifyTextCursorUpdate, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyImeUpdate(int ime_state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ime_state);
                    mRemote.transact(Stub.TRANSACTION_NotifyImeUpdate, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyImeActive(int ime_show) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ime_show);
                    mRemote.transact(Stub.TRANSACTION_NotifyImeActive, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyOpenUrl(String url) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, which the Stub reads back as null, so a null url
                    // travels without error.
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_NotifyOpenUrl, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void PdfPathReceived(String pdfpath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pdfpath);
                    mRemote.transact(Stub.TRANSACTION_PdfPathReceived, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyCursorUpdate(Bitmap cursor_bitmap,int hotpoint_x,int hotpoint_y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 then the bitmap body, or just 0 for a null bitmap. Flags 0 ask
                    // writeToParcel for no special handling. The flag must come first because the
                    // Stub reads it before the hot-point ints.
                    _Parcel.writeTypedObject(_data, cursor_bitmap, 0);
                    _data.writeInt(hotpoint_x);
                    _data.writeInt(hotpoint_y);
                    mRemote.transact(Stub.TRANSACTION_NotifyCursorUpdate, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void NotifyWpsStartResult(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // Like the other synchronous calls, this blocks until the receiver has handled
                    // the result, so a slow implementation on the receiving side delays the
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_NotifyWpsStartResult, _data, _reply, 0);
                    _reply.readException();
                    return;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every notification is accepted and ignored, which suits a caller that
     * needs a non-null callback but has nothing to do.
     */
    public static class Default implements IRdpSdkServiceCallback {
        @Override
        public void NotifyAppExit(int app_exit_type) throws RemoteException {
        }
        @Override
        public void NotifyCursorUpdate(Bitmap cursor_bitmap,int hotpoint_x,int hotpoint_y) throws RemoteException {
        }
        @Override
        public void NotifyGraphicsResize(int format,int w,int h) throws RemoteException {
        }
        @Override
        public void NotifyImeActive(int ime_show) throws RemoteException {
        }
        @Override
        public void NotifyImeUpdate(int ime_state) throws RemoteException {
        }
        @Override
        public void NotifyOpenUrl(String url) throws RemoteException {
        }
        @Override
        public void NotifySurfaceGraphicsUpdate(int windowId,int x,int y,int w,int h) throws RemoteException {
        }
        @Override
        public void NotifyTextCursorUpdate(int pos_x,int pos_y,int rect_size) throws RemoteException {
        }
        @Override
        public void NotifyWestonConnectStatus(boolean connection_status) throws RemoteException {
        }
        @Override
        public void NotifyWindowCommit(int windowId,int x,int y,int width,int height) throws RemoteException {
        }
        @Override
        public void NotifyWindowDestroy(int windowId) throws RemoteException {
        }
        @Override
        public void NotifyWindowMaximize(int windowId) throws RemoteException {
        }
        @Override
        public void NotifyWindowMinimize(int windowId) throws RemoteException {
        }
        @Override
        public void NotifyWindowPlayMode(int windowId,boolean isPlayMode) throws RemoteException {
        }
        @Override
        public void NotifyWpsStartResult(int result) throws RemoteException {
        }
        @Override
        public void PdfPathReceived(String pdfpath) throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            // Returns null, so a Default instance has no Binder to pass to another process and
            // works only as an in-process callback.
            return null;
        }
    }

    /**
     * Null-aware Parcelable helpers. Each object is preceded by an int flag, 1 for present and 0
     * for null, and the read and write halves must pair.
     */
    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // Consumes the flag before deciding. With flag 0 nothing else is read, so the next
            // field starts right after the flag.
            if ((parcel.readInt() != 0)) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int parcelableFlags) {
            // For null only the 0 flag is written, keeping the parcel layout in step with
            // readTypedObject, which then reads nothing more for this object.
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
