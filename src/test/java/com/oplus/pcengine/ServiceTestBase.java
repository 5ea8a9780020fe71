/*
 * Sets each test up as the launcher sees the service. It creates RdpSdkService under Robolectric
 * and maps the calling uid to the launcher package. The service's binder and a recording callback
 * are wrapped in remote proxies, so every call passes through a Parcel. A Unix domain socket
 * server at the IME path plays the container's end and keeps the latest accepted channel.
 * LibFreeRDP's log is the record of what reached the container, and await polls conditions while
 * idling the main looper. After each test the service is destroyed once, and the socket and any
 * emptied directories are removed.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.pcengine.freerdp.LibFreeRDP;
import com.oplus.pcengine.service.RdpSdkService;
import com.oplus.pcengine.service.impl.RdpSdkServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Binds RdpSdkService as its launcher does, from another process: a caller whose uid maps to
 * com.oplus.wpslauncher, calls through the IRdpSdkService proxy, and a callback, reached through
 * its own proxy, that records every call it gets. The container side is the LibFreeRDP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected static final String LAUNCHER = "com.oplus.wpslauncher";
    /**
     * The uid that bindService maps to the launcher package; tests switch the calling uid away
     * from it to check refusals.
     */
    protected static final int LAUNCHER_UID = 10123;
    protected static final Path IME_SOCKET = Path.of("/dev/osl/rdp/ime_uds");

    protected Application app;
    protected ServiceController<RdpSdkService> controller;
    protected RdpSdkService service;
    /**
     * The service's binder field, called directly to play container events.
     */
    protected RdpSdkServiceImpl impl;
    protected IRdpSdkService binder;
    protected final Recorder callback = new Recorder();
    /** The launcher's callback as the service sees it, through the callback's proxy. */
    protected final IRdpSdkServiceCallback client = IRdpSdkServiceCallback.Stub.asInterface(remote(callback));
    protected ServerSocketChannel imeServer;
    /**
     * volatile because the acceptor thread writes it while test threads read it.
     */
    protected volatile SocketChannel imeClient;
    /**
     * Keeps the controller from being destroyed twice when a test has already called destroy.
     */
    private boolean destroyed;

    @Before
    public void bindService() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Set before create, so any uid check from then on sees the launcher.
        ShadowBinder.setCallingUid(LAUNCHER_UID);
        shadowOf(app.getPackageManager()).setNameForUid(LAUNCHER_UID, LAUNCHER);
        // Started before the service, so the IME path is already listening when the service
        // connects.
        serveIme();
        controller = Robolectric.buildService(RdpSdkService.class).create();
        service = controller.get();
        // onBind's binder wrapped by remote, so calls go through transact and a Parcel as they
        // would from another process.
        binder = IRdpSdkService.Stub.asInterface(remote(service.onBind(new Intent())));
        impl = service.mBinder;
    }

    @After
    public void destroyService() throws IOException {
        destroy();
        // Closing the server makes the acceptor's blocked accept throw, which ends that thread.
        imeServer.close();
        if (imeClient != null) {
            imeClient.close();
        }
        Files.deleteIfExists(IME_SOCKET);
        // Only empty directories are removed, innermost first, so any other files under them stay.
        deleteEmpty(new File("/dev/osl/rdp"));
        deleteEmpty(new File("/dev/osl"));
    }

    /** A binder as another process sees it: no local interface, every call through a parcel. */
    protected static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null keeps asInterface from short-cutting to the local object, so it
                // builds a proxy that marshals every call.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the marshalled parcels to the real binder's transact, which unmarshals
                // them as it would for a remote caller.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    protected void destroy() {
        if (!destroyed) {
            destroyed = true;
            controller.destroy();
        }
    }

    /** The container's IME socket; each connection the service makes becomes imeClient. */
    private void serveIme() throws IOException {
        Files.createDirectories(IME_SOCKET.getParent());
        // A socket file left at the path would make bind fail, so any old one is removed first.
        Files.deleteIfExists(IME_SOCKET);
        imeServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        imeServer.bind(UnixDomainSocketAddress.of(IME_SOCKET));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    // Each accepted connection replaces the last, so after a reconnect imeClient
                    // is the newest channel.
                    imeClient = imeServer.accept();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // Daemon, so a blocked accept never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The next bytes that the service wrote to the IME socket. */
    protected byte[] readIme(int length) throws IOException {
        await(() -> imeClient != null);
        // Non-blocking, so a partial or empty read returns at once and await can keep idling the
        // main looper between tries.
        imeClient.configureBlocking(false);
        ByteBuffer bytes = ByteBuffer.allocate(length);
        await(() -> {
            try {
                // Stops at end of stream or once the buffer is full; at end of stream the unread
                // part of the array stays zero.
                return imeClient.read(bytes) < 0 || !bytes.hasRemaining();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return bytes.array();
    }

    protected static void deleteEmpty(File dir) {
        String[] left = dir.list();
        // list() gives null for a missing path or a non-directory, so only an existing, empty
        // directory is deleted.
        if (left != null && left.length == 0) {
            dir.delete();
        }
    }

    /** registerCallback on a fresh service: connects, and the stand-in starts the app. */
    protected void register(String startPath) throws Exception {
        // A first registration returns false because it must connect first; success arrives later
        // as NotifyWpsStartResult(0).
        assertFalse(binder.registerCallback(client, LAUNCHER, startPath));
        callback.await("NotifyWpsStartResult(0)");
    }

    /** Lets the main looper run until the condition holds, for up to five seconds. */
    protected static void await(BooleanSupplier condition) {
        await(5000, condition);
    }

    protected static void await(long timeoutMs, BooleanSupplier condition) {
        // Idles the main looper before each sleep so posted work runs while waiting, and fails
        // once the deadline has passed.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** What the LibFreeRDP stand-in logged, one call a line. */
    protected static List<String> rdpCalls() {
        return ShadowLog.getLogsForTag("LibFreeRDP").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** How many boosts the UAH stand-in handed out. */
    protected static int boosts() {
        return ShadowLog.getLogsForTag("UAHResClient").size();
    }

    /** A stand-in call on the newest RDP instance, as the stand-in logs it. */
    protected static String rdp(String name, Object... args) {
        // Takes the last newInstance line; get() throws NoSuchElementException if none has been
        // logged yet.
        String created = rdpCalls().stream().filter(call -> call.startsWith("newInstance(")).reduce((a, b) -> b).get();
        // Index 11 is where newInstance ends, so this keeps "(" and the id without the closing
        // paren: with newInstance(42), rdp("close", 7) gives close(42, 7) and rdp("disconnect")
        // gives disconnect(42).
        StringBuilder call = new StringBuilder(name).append(created, 11, created.length() - 1);
        for (Object arg : args) {
            call.append(", ").append(arg);
        }
        return call.append(')').toString();
    }

    protected static void awaitRdpCall(String prefix) {
        // Matches by prefix, so a call can be awaited by its name alone or with its leading
        // arguments.
        await(() -> rdpCalls().stream().anyMatch(call -> call.startsWith(prefix)));
    }

    /**
     * Plays the container between the stand-in and the service: its answers pass to the service,
     * but connects may fail, app starts may fail, or nothing may be answered at all. The service
     * sets its own listener again on each registerCallback.
     */
    protected Container container() {
        Container container = new Container();
        // Installed on LibFreeRDP in place of any listener set before, so it applies from the next
        // container event on.
        LibFreeRDP.setEventListener(container);
        return container;
    }

    protected class Container implements LibFreeRDP.EventListener {
        /**
         * When false, connection successes and start results are swallowed and nothing reaches the
         * service.
         */
        public volatile boolean answers = true;
        /**
         * When false, a connection success reaches the service as a connection failure.
         */
        public volatile boolean connects = true;
        /**
         * The status handed to the service in place of the one the container reported.
         */
        public volatile int startStatus = 0;

        @Override public void OnPreConnect(long instance) { impl.OnPreConnect(instance); }
        @Override public void OnConnectionFailure(long instance) { impl.OnConnectionFailure(instance); }
        @Override public void OnDisconnecting(long instance) { impl.OnDisconnecting(instance); }
        @Override public void OnDisconnected(long instance) { impl.OnDisconnected(instance); }
        @Override public void OnServerAppExit(int status, long fd) { impl.OnServerAppExit(status, fd); }

        @Override
        public void OnConnectionSuccess(long instance) {
            // Success passes only when both flags hold; with answers off nothing is forwarded at
            // all, not even a failure.
            if (answers && connects) {
                impl.OnConnectionSuccess(instance);
            } else if (answers) {
                impl.OnConnectionFailure(instance);
            }
        }

        @Override
        public void OnAppStartResult(int status, long fd) {
            if (answers) {
                impl.OnAppStartResult(startStatus, fd);
            }
        }
    }

    /** A client's callback that records each call as "Name(arg, ...)". */
    protected static class Recorder extends IRdpSdkServiceCallback.Stub {
        /**
         * Binder calls may arrive on other threads, so add and calls() both synchronize on the
         * Recorder.
         */
        private final List<String> calls = new ArrayList<>();
        /**
         * Bitmap from the latest cursor update, kept apart because it isn't part of the recorded
         * string.
         */
        public volatile Bitmap cursor;
        /** Where each call is also printed as it comes, if set. */
        public volatile PrintStream echo;

        private synchronized void add(String name, Object... args) {
            StringBuilder call = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                // The separator goes only between arguments, so add("X", 1, 2) records X(1, 2) and
                // add("X") records X().
                call.append(i == 0 ? "" : ", ").append(args[i]);
            }
            calls.add(call.append(')').toString());
            if (echo != null) {
                echo.println("callback: " + call);
            }
        }

        public synchronized List<String> calls() {
            // Returns a copy, so callers can iterate while new calls keep arriving.
            return new ArrayList<>(calls);
        }

        public void await(String call) {
            // Exact string match, so arguments must be written just as add renders them.
            ServiceTestBase.await(() -> calls().contains(call));
        }

        @Override public void NotifySurfaceGraphicsUpdate(int windowId, int x, int y, int w, int h) { add("NotifySurfaceGraphicsUpdate", windowId, x, y, w, h); }
        @Override public void NotifyGraphicsResize(int format, int w, int h) { add("NotifyGraphicsResize", format, w, h); }
        @Override public void NotifyWindowCommit(int windowId, int x, int y, int width, int height) { add("NotifyWindowCommit", windowId, x, y, width, height); }
        @Override public void NotifyWindowDestroy(int windowId) { add("NotifyWindowDestroy", windowId); }
        @Override public void NotifyWindowMinimize(int windowId) { add("NotifyWindowMinimize", windowId); }
        @Override public void NotifyWindowMaximize(int windowId) { add("NotifyWindowMaximize", windowId); }
        @Override public void NotifyWindowPlayMode(int windowId, boolean isPlayMode) { add("NotifyWindowPlayMode", windowId, isPlayMode); }
        @Override public void NotifyAppExit(int type) { add("NotifyAppExit", type); }
        @Override public void NotifyWestonConnectStatus(boolean status) { add("NotifyWestonConnectStatus", status); }
        @Override public void NotifyTextCursorUpdate(int x, int y, int size) { add("NotifyTextCursorUpdate", x, y, size); }
        @Override public void NotifyImeUpdate(int state) { add("NotifyImeUpdate", state); }
        @Override public void NotifyImeActive(int show) { add("NotifyImeActive", show); }
        @Override public void NotifyOpenUrl(String url) { add("NotifyOpenUrl", url); }
        @Override public void PdfPathReceived(String path) { add("PdfPathReceived", path); }
        /**
         * The bitmap is stored rather than recorded; only the position appears in the call string.
         */
        @Override public void NotifyCursorUpdate(Bitmap bitmap, int x, int y) { cursor = bitmap; add("NotifyCursorUpdate", x, y); }
        @Override public void NotifyWpsStartResult(int result) { add("NotifyWpsStartResult", result); }
    }
}
