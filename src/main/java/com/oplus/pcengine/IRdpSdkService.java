/*
 * Defines the binder calls that a client makes on the engine service, and the two halves that
 * carry them: Stub, which the service extends, and Proxy, which the client holds when the service
 * runs in another process. A Proxy method writes the interface token and its arguments into a
 * pooled Parcel, transacts with a fixed code, then reads back an exception slot and, for
 * registerCallback only, a boolean. Stub.onTransact checks the token, picks the case by code,
 * reads the arguments in the same order, calls the matching abstract method and writes the reply.
 * Within one process asInterface returns the Stub itself, and no Parcel is used.
 */
package com.oplus.pcengine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder contract of the engine service, called by its client. It follows the same rules as
 * IRdpSdkServiceCallback: both sides must be built from this method list, because a call is
 * matched by its transaction code and by the order of its arguments, not by name.
 */
public interface IRdpSdkService extends IInterface {
    /**
     * The token is written first into every Proxy parcel and checked by enforceInterface. It is
     * also the key that attachInterface and queryLocalInterface share, and the answer to
     * INTERFACE_TRANSACTION. If the two sides disagree on this string, every call is refused with
     * a SecurityException.
     */
    public static final String DESCRIPTOR = "com.oplus.pcengine.IRdpSdkService";

    /**
     * The callback travels as a binder object, not as data, so the service can call back into the
     * client. The boolean result crosses the wire as an int, 1 or 0.
     */
    public boolean registerCallback(IRdpSdkServiceCallback cb,String pkgName,String startPath) throws RemoteException;
    public void unregisterCallback() throws RemoteException;
    /**
     * All four values are plain 32-bit ints, so the order flags, x, y, windowId is the only thing
     * that tells them apart on the wire.
     */
    public void sendCursorEvent(int flags,int x,int y,int windowId) throws RemoteException;
    public void sendKeyEvent(int keyCode,boolean down) throws RemoteException;
    public void sendUnicodeKeyEvent(int keyCode,boolean down) throws RemoteException;
    /**
     * Both strings may be null; Parcel.writeString and readString carry null through unchanged.
     */
    public void sendClipboardData(String data,String type) throws RemoteException;
    public void sendMediaUri(String mediaUri) throws RemoteException;
    public void sendInputContent(String content) throws RemoteException;
    public void sendInputEnd() throws RemoteException;
    public void startApplicationProgram(String path,String file,int flags) throws RemoteException;
    /**
     * The Surface may be null. A presence int is sent ahead of it, so the receiver knows whether a
     * Surface object follows.
     */
    public void setGraphicsSurface(int windowId,Surface surface,boolean isHwSurface,boolean useDRM,boolean useShd) throws RemoteException;
    public void releaseSurface(int windowId) throws RemoteException;
    public void destroyWindow(int windowId) throws RemoteException;
    public void setWindowState(int windowId,int state) throws RemoteException;
    public void resizeWindow(int windowId,int offsetX,int offsetY,int width,int height) throws RemoteException;
    public void windowActivate(int windowId,boolean isActive) throws RemoteException;
    public void windowSysCmd(int windowId,int sysCmd) throws RemoteException;

    public static abstract class Stub extends Binder implements IRdpSdkService {

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object within one process, otherwise a Proxy that marshals every call.
         */
        public static IRdpSdkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A local interface registered under the same descriptor but not implementing
            // IRdpSdkService is not returned; the caller gets a Proxy instead.
            if ((iin != null) && (iin instanceof IRdpSdkService)) {
                return (IRdpSdkService) iin;
            }
            return new Proxy(binder);
        }

        /**
         * Codes are given in declaration order, starting at FIRST_CALL_TRANSACTION. Add new calls
         * at the end and never renumber the existing ones.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendCursorEvent = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendKeyEvent = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_sendUnicodeKeyEvent = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_sendClipboardData = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_sendMediaUri = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_sendInputContent = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_sendInputEnd = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_startApplicationProgram = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setGraphicsSurface = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_releaseSurface = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_destroyWindow = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_setWindowState = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_resizeWindow = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_windowActivate = (IBinder.FIRST_CALL_TRANSACTION + 15);
        /**
         * Seventeen codes, from FIRST_CALL_TRANSACTION + 0 to + 16, one for each method. Any
         * higher code in the call range passes the token check and then falls to the default
         * branch.
         */
        static final int TRANSACTION_windowSysCmd = (IBinder.FIRST_CALL_TRANSACTION + 16);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A parcel whose token does not match the descriptor is rejected before any argument
            // is read. System codes carry no token and skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // INTERFACE_TRANSACTION lies outside the call range, so it is answered without a
                // token check. It lets a holder of the binder ask which interface it implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    IRdpSdkServiceCallback cb = IRdpSdkServiceCallback.Stub.asInterface(data.readStrongBinder());
                    String pkgName = data.readString();
                    String startPath = data.readString();
                    boolean _result = this.registerCallback(cb,pkgName,startPath);
                    // The no-exception marker goes before the result because the Proxy calls
                    // readException before readInt. If the implementation throws, this line is
                    // skipped, and Binder records the exception in the reply for the Proxy to
                    // rethrow.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    break;
                }
                case TRANSACTION_unregisterCallback: {
                    this.unregisterCallback();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendCursorEvent: {
                    // The leading underscore is needed here: Java forbids a local variable that
                    // reuses the name of the flags parameter of onTransact.
                    int _flags = data.readInt();
                    int x = data.readInt();
                    int y = data.readInt();
                    int windowId = data.readInt();
                    this.sendCursorEvent(_flags,x,y,windowId);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendKeyEvent: {
                    int keyCode = data.readInt();
                    // Any non-zero int counts as true, matching the Proxy, which writes 1 or 0.
                    boolean down = data.readInt() != 0;
                    this.sendKeyEvent(keyCode,down);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendUnicodeKeyEvent: {
                    int keyCode = data.readInt();
                    boolean down = data.readInt() != 0;
                    this.sendUnicodeKeyEvent(keyCode,down);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendClipboardData: {
                    // This is named _data because data is already the incoming Parcel parameter.
                    String _data = data.readString();
                    String type = data.readString();
                    this.sendClipboardData(_data,type);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendMediaUri: {
                    String mediaUri = data.readString();
                    this.sendMediaUri(mediaUri);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendInputContent: {
                    String content = data.readString();
                    this.sendInputContent(content);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendInputEnd: {
                    this.sendInputEnd();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_startApplicationProgram: {
                    String path = data.readString();
                    String file = data.readString();
                    int _flags = data.readInt();
                    this.startApplicationProgram(path,file,_flags);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setGraphicsSurface: {
                    int windowId = data.readInt();
                    // The first int is the presence flag: 0 yields null, and anything else means a
                    // Surface follows and Surface.CREATOR reads it. The three booleans are read
                    // only after that, so a mismatch in this step shifts every later value.
                    Surface surface = (data.readInt() != 0) ? Surface.CREATOR.createFromParcel(data) : null;
                    boolean isHwSurface = data.readInt() != 0;
                    boolean useDRM = data.readInt() != 0;
                    boolean useShd = data.readInt() != 0;
                    this.setGraphicsSurface(windowId,surface,isHwSurface,useDRM,useShd);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_releaseSurface: {
                    int windowId = data.readInt();
                    this.releaseSurface(windowId);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_destroyWindow: {
                    int windowId = data.readInt();
                    this.destroyWindow(windowId);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setWindowState: {
                    int windowId = data.readInt();
                    int state = data.readInt();
                    this.setWindowState(windowId,state);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_resizeWindow: {
                    int windowId = data.readInt();
                    int offsetX = data.readInt();
                    int offsetY = data.readInt();
                    int width = data.readInt();
                    int height = data.readInt();
                    // All five values are ints, so two of them swapped on one side would go
                    // unnoticed. For example, width 640 and height 480 sent in the wrong order
                    // arrive as a 480 by 640 window.
                    this.resizeWindow(windowId,offsetX,offsetY,width,height);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_windowActivate: {
                    int windowId = data.readInt();
                    boolean isActive = data.readInt() != 0;
                    this.windowActivate(windowId,isActive);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_windowSysCmd: {
                    int windowId = data.readInt();
                    int sysCmd = data.readInt();
                    this.windowSysCmd(windowId,sysCmd);
                    reply.writeNoException();
                    break;
                }
                default: {
                    // Codes with no case here, including unknown ones, go to Binder.onTransact. It
                    // handles the system codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Returning true tells Binder the code was handled, so the reply parcel is sent back
            // to the caller.
            return true;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it hands out itself; this is what a client
            // receives when it gets the service binder.
            return this;
        }

        /**
         * Client-side marshaller used when the service lives in another process. Each method
         * writes the token, then its arguments in declaration order, then transacts and rethrows
         * an exception that the service recorded in the reply.
         */
        private static class Proxy implements IRdpSdkService {
            /**
             * This is the binder passed to asInterface; every call transacts on it. A call fails
             * with a RemoteException if the service process has gone.
             */
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy. Passing this object on to another
                // binder call sends the original service binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                // The descriptor is answered locally, without a transaction to the service.
                return DESCRIPTOR;
            }

            @Override
            public boolean registerCallback(IRdpSdkServiceCallback cb,String pkgName,String startPath) throws RemoteException {
                // Both parcels come from the platform pool. The finally block returns them even
                // when transact or readException throws, so no pooled parcel is lost on failure.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than being skipped, so the
                    // Stub still reads exactly three values.
                    _data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
                    _data.writeString(pkgName);
                    _data.writeString(startPath);
                    // Flags 0 makes this a blocking two-way call. The calling thread waits until
                    // the service method returns, so a slow service stalls the caller.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // This rethrows an exception that the service recorded, before any result is
                    // read. The order matches the Stub, which writes the exception slot first.
                    _reply.readException();
                    // Any non-zero int is read as true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override
            public void unregisterCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Even a call with no arguments sends the token, because the Stub enforces it
                    // for every code in the call range.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendCursorEvent(int flags,int x,int y,int windowId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flags);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(windowId);
                    mRemote.transact(Stub.TRANSACTION_sendCursorEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendKeyEvent(int keyCode,boolean down) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    // Booleans are encoded as 1 or 0 ints, since the Stub reads them with readInt.
                    _data.writeInt((down ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_sendKeyEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendUnicodeKeyEvent(int keyCode,boolean down) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyCode);
                    _data.writeInt((down ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_sendUnicodeKeyEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendClipboardData(String data,String type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_sendClipboardData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendMediaUri(String mediaUri) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mediaUri);
                    mRemote.transact(Stub.TRANSACTION_sendMediaUri, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendInputContent(String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(content);
                    mRemote.transact(Stub.TRANSACTION_sendInputContent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void sendInputEnd() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_sendInputEnd, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void startApplicationProgram(String path,String file,int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeString(file);
                    _data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_startApplicationProgram, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void setGraphicsSurface(int windowId,Surface surface,boolean isHwSurface,boolean useDRM,boolean useShd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    // The presence int comes first, so the Stub can tell a null Surface from a
                    // present one before it reads any Surface data.
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The three booleans follow the optional Surface. Whether or not a Surface was
                    // written, the Stub reads them after the presence flag and the Surface.
                    _data.writeInt((isHwSurface ? 1 : 0));
                    _data.writeInt((useDRM ? 1 : 0));
                    _data.writeInt((useShd ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_setGraphicsSurface, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void releaseSurface(int windowId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    mRemote.transact(Stub.TRANSACTION_releaseSurface, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void destroyWindow(int windowId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    mRemote.transact(Stub.TRANSACTION_destroyWindow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void setWindowState(int windowId,int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_setWindowState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void resizeWindow(int windowId,int offsetX,int offsetY,int width,int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    _data.writeInt(offsetX);
                    _data.writeInt(offsetY);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_resizeWindow, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void windowActivate(int windowId,boolean isActive) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    _data.writeInt((isActive ? 1 : 0));
                    mRemote.transact(Stub.TRANSACTION_windowActivate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void windowSysCmd(int windowId,int sysCmd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(windowId);
                    // The command value is passed as an int with no checking on this side.
                    _data.writeInt(sysCmd);
                    mRemote.transact(Stub.TRANSACTION_windowSysCmd, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
