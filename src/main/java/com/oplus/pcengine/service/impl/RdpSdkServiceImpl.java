/*
 * Bridges one permitted client app, which reaches it through the IRdpSdkService binder interface,
 * to a native RDP session reached through FreeRdp, and starts the app named by WPS_CMD inside that
 * session. Client calls are checked against the caller's package and mostly queued on a
 * single-thread executor, so they reach FreeRdp in order. Native events come back through the
 * LibFreeRDP listener methods and are broadcast to every registered IRdpSdkServiceCallback while
 * holding lock. The native handle mRdpInstance is shared under lock, and -1 means there is no
 * session. onInit must run first to start the container and the server thread. registerCallback
 * creates and connects the session, connection failures move through a retry, container-restart
 * and container-reset ladder, and onDestroy tears everything down.
 */
package com.oplus.pcengine.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.oplus.pcengine.IRdpSdkService;
import com.oplus.pcengine.IRdpSdkServiceCallback;
import com.oplus.pcengine.clipboard.ClipboardWatcherManager;
import com.oplus.pcengine.freerdp.LibFreeRDP;
import com.oplus.pcengine.input.InputUdsSocketClient;
import com.oplus.pcengine.rdp.FreeRdp;
import com.oplus.pcengine.receiver.PackageChangeMonitor;
import com.oplus.pcengine.receiver.UserSwitchMonitor;
import com.oplus.pcengine.service.ImageCopyService;
import com.oplus.pcengine.service.RdpSdkService;
import com.oplus.pcengine.url.OpenUrlWatcher;
import com.oplus.pcengine.utils.DnsHelper;
import com.oplus.pcengine.utils.DnsMonitor;
import com.oplus.pcengine.utils.SystemPropertiesHelper;
import com.oplus.pcengine.watchdog.WatchdogThread;
import com.oplus.uah.UAHResClient;
import com.oplus.uah.info.UAHEventRequest;
import com.oplus.uah.info.UAHResourceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * One object is both the binder stub and the native listener, so client requests and native events
 * share the same fields and the same lock. The owning Context must be an RdpSdkService, because
 * several paths cast mContext to call stopRdpSdkService or stopExitThread.
 */
public class RdpSdkServiceImpl extends IRdpSdkService.Stub implements LibFreeRDP.UIEventListener, LibFreeRDP.EventListener {
    private static final String TAG = "RdpSdkServiceImpl";
    /**
     * Passed unchanged as the package argument of every UAHEventRequest built in eventAcquire.
     */
    private static final String PKGNAME = "";
    private static final String WPS_LAUNCHER_PKG = "com.oplus.wpslauncher";
    /**
     * Used only to build the IntentFilter for mUserSwitchMonitor in onInit.
     */
    private static final String ACTION_USER_SWITCHED = "android.intent.action.USER_SWITCHED";
    private static final String DNS_STRING = "persist.vendor.oplus.pcengine.a2lrootfs.dns";
    /**
     * Command that startApplication launches inside the remote session, from both registerCallback
     * and the retry path in OnAppStartResult.
     */
    private static final String WPS_CMD = "/usr/bin/wps";

    /**
     * Watched by setupPropertyWatcher; updateDebugMode treats "1" or "true" as on and any other
     * value, including null, as off.
     */
    private static final String DBLOG_SWITCH_KEY = "persist.sys.assert.panic";
    /**
     * Setting this to "1" asks for a container reset; RESET_CONTAINER_STATUS is then polled until
     * it reads STATUS_SUCCESS or the timeout passes.
     */
    private static final String RESET_CONTAINER = "vendor.oplus.pcengine.container.reset";
    private static final String RESET_CONTAINER_STATUS = "vendor.oplus.pcengine.container.reset.state";
    /**
     * "0" stops the container and "1" starts it; onInit and toggleWestonContainer write "0" and
     * then "1" to restart it, and onDestroy leaves it at "0".
     */
    private static final String WESTON_START = "vendor.oplus.pcengine.container.start";
    /**
     * When this reads STATUS_SUCCESS, ImageCopyService is started on each successful connect and
     * stopped in onDestroy; the empty default means an unset property disables it.
     */
    private static final String KEY_PROP_COPY_FILE_STATE_CONFIG = "vendor.oplus.pcengine.copy_file_state_config";
    private static final String STATUS_SUCCESS = "1";
    private static final String STATUS_ERROR = "0";

    /**
     * System command codes sent with windowSysCmd to window id 0: LOG_OPEN and LOG_CLOSE from
     * updateDebugMode, SC_KILL from killApp.
     */
    public static final int LOG_OPEN = 0xF810;
    public static final int LOG_CLOSE = 0xF820;
    public static final int SC_KILL = 0xF800;

    /**
     * Reconnect attempts per recovery stage in OnConnectionFailure; the stage escalates only after
     * this many reconnects have also failed.
     */
    private static final int RDP_CONNECT_MAXRETRIES = 20;
    /**
     * Sentinel stored in mRdpInstance whenever no session exists; checkInstanceAvailable compares
     * against it.
     */
    private static final long RDP_INSTANCE_DEFAULT = -1L;
    private static final int CONTAINER_RESET_TIMEOUT_MS = 10000;
    private static final int CONTAINER_RESET_CHECK_INTERVAL = 2000; // 2 seconds
    /**
     * Passed to eventAcquire as both the request's expiry and the minimum gap between
     * acquisitions: 100 ms for graphics updates, 500 ms for client input.
     */
    private static final int RETURN_EXPIRE_TIME = 100; // as milliseconds
    private static final int HANDLE_EXPIRE_TIME = 500; // as milliseconds
    /**
     * Serves two purposes: the longest time registerCallback waits for the previous app's exit,
     * and the pause between stopping and starting the container in toggleWestonContainer.
     */
    private static final long DELAY_START_TIME_MS = 200;

    /**
     * Start statuses that OnAppStartResult compares with and forwards through
     * NotifyWpsStartResult; a failed start is retried at most WPS_START_MAXRETRIES times.
     */
    private static final int WPS_START_SUCCESS = 0;
    private static final int WPS_START_ERROR = 1;
    private static final int WPS_START_MAXRETRIES = 3;

    // input commands received from the input socket
    private static final int INPUT_CURSORRECT = 0x00000000;
    /**
     * Values 1 to 3 are IME states. The socket parser keeps only the last of these found in a
     * packet and forwards it through NotifyImeActive, while type 0 carries a 16-byte cursor
     * rectangle.
     */
    private static final int INPUT_ACTIVATE = 0x00000001;
    private static final int INPUT_DEACTIVATE = 0x00000002;
    private static final int INPUT_ICRESTORE = 0x00000003;

    private static final int WPS_LOGO_WIDTH = 760;
    private static final int WPS_LOGO_HEIGHT = 320;
    private static final long CLEANUP_INTERVAL_MS = 5 * 60 * 1000L;

    private static volatile long lastCleanupTime = 0;

    /**
     * Event id passed to every acquireEvent request in eventAcquire.
     */
    private static final int UAHEVENTSWIPSLOWV = 0x01A9;
    private static final ArrayList<UAHResourceInfo> RESOURCE_INFOS = null;
    /**
     * Static and volatile, so the throttle in eventAcquire is shared by every instance and thread;
     * it is updated only when an acquisition returns a positive handle.
     */
    private static volatile long mLastAcquireTime = 0;

    /**
     * Last handle returned by acquireEvent; a positive value together with a recent
     * mLastAcquireTime makes eventAcquire skip the request.
     */
    private static volatile int handle = 0;

    private final Context mContext;
    /**
     * RemoteCallbackList allows only one broadcast at a time, so every
     * beginBroadcast/finishBroadcast pair in this class runs inside synchronized (lock) to keep
     * native-event threads from overlapping.
     */
    private final RemoteCallbackList<IRdpSdkServiceCallback> mCallbacks = new RemoteCallbackList<>();
    /**
     * Static, and overwritten by every accepted registerCallback.
     */
    private static String mStartPath = "";
    private final List<Integer> mRootWindowId = new ArrayList<>();
    /**
     * Guards mRdpInstance and serializes callback broadcasts; OnConnectionFailure also holds it
     * while sleeping and reconnecting.
     */
    private final Object lock = new Object();
    /**
     * Each container reset creates a fresh single-thread scheduler; cancelAndShutdownScheduler
     * stops it and nulls both fields.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Replaced on each createInst and reset to RDP_INSTANCE_DEFAULT on failure, disconnect and
     * destroy. Queued tasks read it when they run, so they use whatever instance is current at
     * that moment.
     */
    private long mRdpInstance = -1L;
    /**
     * Reconnects made in the current recovery stage; cleared by registerCallback,
     * OnConnectionSuccess and whenever a stage escalates.
     */
    private int mRetryCount = 0;
    /**
     * Recovery stages: mRebootContainer marks that a container restart was tried, mResetContainer
     * that a reset was tried; both set means the next exhausted round gives up.
     */
    private boolean mRebootContainer = false;
    private boolean mResetContainer = false;
    /**
     * Set when the app-start check fails and restarts the container, so OnDisconnected does not
     * stop the service for that expected disconnect.
     */
    private boolean mRetryStartWps = false;
    /**
     * Counts consecutive failed app starts in OnAppStartResult; reset on success or after the last
     * retry.
     */
    private int retryStartWpsCount = 0;
    private PackageChangeMonitor mPackageChangeMonitor;
    private UserSwitchMonitor mUserSwitchMonitor;

    private final UAHResClient mUahClient = UAHResClient.get(RdpSdkServiceImpl.class);
    private DnsMonitor mDnsMonitor;
    /**
     * Socket to the input side of the session, rebuilt on every successful connect and used for
     * typed text, end-of-input and the log switch.
     */
    private InputUdsSocketClient mInputUdsClient;
    private SystemPropertiesHelper.OnPropertyChangeListener mListener;
    private OpenUrlWatcher openUrlWatcher;
    private Bitmap bitmap;
    /**
     * Single thread that keeps cursor, key and window commands in arrival order; mInputExecutor is
     * separate so file cleanup never delays input.
     */
    private ExecutorService mInputHandlerExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mInputExecutor = Executors.newSingleThreadExecutor();
    /**
     * Descriptor reported by the last successful app start; OnServerAppExit notifies clients only
     * for an exit carrying this same non-zero value.
     */
    private long mAppFd = 0;
    /**
     * Guarded by mStartAppLock. Cleared by startApplication and set by OnServerAppExit, so it
     * tells registerCallback whether the previous app run has ended.
     */
    private boolean mHasReceivedAppExit = true;
    /**
     * True while registerCallback is waiting on mStartAppLock, so that OnServerAppExit wakes it
     * instead of notifying clients.
     */
    private boolean mDelayStartApp = false;
    private final Object mStartAppLock = new Object();

    // checks that wps has started, otherwise restarts the container
    private int mAppStartResult = -1;
    /**
     * Posted 2000 ms after each start. If no successful result has arrived by then (still -1 or an
     * error), it marks the app-start recovery so OnDisconnected keeps the service alive, then
     * restarts the container.
     */
    private Runnable mAppStartCheckRunnable = () -> {
        if (mAppStartResult != WPS_START_SUCCESS) {
            mRetryStartWps = true;
            Log.d(TAG, "mAppStartCheckRunnable:");
            toggleWestonContainer();
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object; it is
     * used only to post and cancel mAppStartCheckRunnable.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { }
    };
    /**
     * Last clipboard text sent to or received from the session; equal text is not sent again,
     * which stops a remote change from echoing back.
     */
    private String mLastClipboardData;

    /**
     * Either event stops the whole service; deciding which packages reach these callbacks is left
     * to PackageChangeMonitor.
     */
    PackageChangeMonitor.OnPackageChangeListener packageChangeListener = new PackageChangeMonitor.OnPackageChangeListener() {
        @Override
        public void onDataCleared(String packageName) {
            Log.d(TAG, "Received data clear event for: " + packageName);
            ((RdpSdkService)mContext).stopRdpSdkService();
        }

        @Override
        public void onPackageRemoved(String packageName) {
            Log.d(TAG, "Received wps uninstall: " + packageName);
            ((RdpSdkService)mContext).stopRdpSdkService();
        }
    };

    /**
     * Clients get NotifyAppExit with status 3 before the service stops, so they can tell a user
     * switch apart from other exits.
     */
    UserSwitchMonitor.OnUserSwitchListener userSwitchListener = new UserSwitchMonitor.OnUserSwitchListener() {
        @Override
        public void onUserSwitched() {
            Log.d(TAG, "Received user switch action");
            notifyAppExit(3);
            ((RdpSdkService)mContext).stopRdpSdkService();
        }
    };

    /**
     * Only onDnsChanged does anything. A null or empty new list leaves DNS_STRING as it was; a
     * non-empty one is joined with single spaces and written to the property.
     */
    DnsMonitor.DnsChangeListener dnsChangeListener = new DnsMonitor.DnsChangeListener() {
        @Override
        public void onDnsChanged(List<String> oldDnsServers, List<String> newDnsServers) {
            if (newDnsServers != null && newDnsServers.size() > 0) {
                String dnsString = newDnsServers.stream().collect(Collectors.joining(" "));
                SystemPropertiesHelper.set(DNS_STRING, dnsString);
                Log.d(TAG, "Current dns string: " + dnsString);
            }
        }

        @Override
        public void onNetworkConnected() {
        }

        @Override
        public void onNetworkDisconnected() {
        }

        @Override
        public void onError(String err) {
        }
    };

    /**
     * Stores the context only; receivers, monitors and the server thread are set up later by
     * onInit.
     */
    public RdpSdkServiceImpl(Context context) {
        mContext = context;
        Log.d(TAG, "RdpSdkServiceImpl: mContext " + mContext);
    }

    /**
     * Only com.oplus.wpslauncher may register; the null check runs first. The start path is stored
     * after both checks, and connectFreeRdp reuses it for every reconnect. Returns true only when
     * an instance already existed and the app was started. A fresh connect returns false, and its
     * outcome arrives later via OnConnectionSuccess or OnConnectionFailure.
     */
    @Override
    public boolean registerCallback(IRdpSdkServiceCallback cb, String pkgName, String startPath) throws RemoteException {
        Log.d(TAG, "registerCallback");
        // The null check comes before the caller check, so a null callback gets
        // NullPointerException whichever package calls.
        if (cb == null) {
            throw new NullPointerException("callback or pkg cannot be empty");
        }

        // The caller is identified from the binder calling uid; every client entry point below
        // repeats this same check before doing anything else.
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        mStartPath = startPath;
        mCallbacks.register(cb);
        // Routes this object's native window, graphics and connection events from FreeRdp back
        // here.
        FreeRdp.registerCallBack(this);
        FreeRdp.registerEventCallBack(this);
        SystemPropertiesHelper.set(DNS_STRING, DnsHelper.getDeviceDns(mContext));
        ((RdpSdkService)mContext).stopExitThread();
        // A new client starts with a full retry budget and no recovery stage, even if a previous
        // recovery was still in progress.
        mRetryCount = 0;
        mResetContainer = false;
        mRebootContainer = false;
        mRetryStartWps = false;
        Log.d(TAG, "registerCallback:mRdpInstance  " + mRdpInstance);
        if (checkInstanceAvailable()) {
            Log.d(TAG, "registerCallback: startApplication mHasReceivedAppExit=" + mHasReceivedAppExit + ";mDelayStartApp=" + mDelayStartApp);
            // If the previous app run has not reported its exit, wait at most DELAY_START_TIME_MS.
            // wait releases mStartAppLock, so OnServerAppExit can enter and notify. For example,
            // an exit 50 ms later starts the app at about 50 ms, and no exit starts it at about
            // 200 ms; the app is started in both cases.
            synchronized (mStartAppLock) {
                if (mHasReceivedAppExit) {
                    startApplication(WPS_CMD, mStartPath, 0);
                } else {
                    mDelayStartApp = true;
                    try {
                        mStartAppLock.wait(DELAY_START_TIME_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "registerCallback: delay start wps");
                    startApplication(WPS_CMD, mStartPath, 0);
                }
            }
            return true;
        }
        try {
            synchronized (lock) {
                // Only the assignment holds lock; the connect below runs outside it, so native
                // callbacks that take lock are not blocked by this thread.
                mRdpInstance = FreeRdp.createInst(mContext);
            }
            if (checkInstanceAvailable()) {
                FreeRdp.connect(mContext, mRdpInstance, mStartPath);
            } else {
                Log.e(TAG, "registerCallback: instance create fail");
            }
        } catch (Exception e) {
            Log.e(TAG, "registerCallback : connect  " + e.getMessage());
        }
        return false;
    }

    @Override
    public void unregisterCallback() throws RemoteException {
        unregisterAllCallbacks();
    }

    /**
     * Removes every registered callback, not only the caller's. The live callbacks are collected
     * during one broadcast, and unregistering happens after finishBroadcast.
     */
    public void unregisterAllCallbacks() {
        List<IRdpSdkServiceCallback> callbacksToRemove = new ArrayList<>();

        synchronized (lock) {
            try {
                final int N = mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IRdpSdkServiceCallback callback = mCallbacks.getBroadcastItem(i);
                    if (callback != null) {
                        callbacksToRemove.add(callback);
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }

        for (IRdpSdkServiceCallback callback : callbacksToRemove) {
            mCallbacks.unregister(callback);
        }

        callbacksToRemove.clear();
    }

    @Override
    public void sendCursorEvent(int flags, int x, int y, int windowId) throws RemoteException {
        // Each input call first asks for a short performance boost with a 500 ms window, so a
        // burst of events acquires at most about once per 500 ms.
        eventAcquire(HANDLE_EXPIRE_TIME);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "sendCursorEvent: checkInstanceAvailable false");
            return;
        }

        // Queued, not run on the binder thread, so events reach FreeRdp in the order the client
        // sent them; mRdpInstance is read only when the task runs.
        mInputHandlerExecutor.execute(() -> {
            FreeRdp.sendCursorEvent(mRdpInstance, flags, x, y, windowId);
        });
    }

    @Override
    public void sendKeyEvent(int keyCode, boolean down) throws RemoteException {
        eventAcquire(HANDLE_EXPIRE_TIME);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "sendKeyEvent: checkInstanceAvailable false");
            return;
        }

        mInputHandlerExecutor.execute(() -> {
            FreeRdp.sendKeyEvent(mRdpInstance, keyCode, down);
        });
    }

    @Override
    public void sendUnicodeKeyEvent(int keyCode, boolean down) throws RemoteException {
        eventAcquire(HANDLE_EXPIRE_TIME);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "sendUnicodeKeyEvent: checkInstanceAvailable false");
            return;
        }

        mInputHandlerExecutor.execute(() -> {
            FreeRdp.sendUnicodeKeyEvent(mRdpInstance, keyCode, down);
        });
    }

    @Override
    public void sendClipboardData(String data, String type) throws RemoteException {
        Log.d(TAG, "sendClipboardData: newdata " + data + " lastdata " + mLastClipboardData + " type:" + type);
        eventAcquire(HANDLE_EXPIRE_TIME);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        // Null or empty text is dropped, and so is text equal to the last value sent or received.
        if (TextUtils.isEmpty(data)) {
            Log.d(TAG, "sendClipboardData: data is null or empty");
            return;
        }

        if (TextUtils.equals(data, mLastClipboardData)) {
            Log.d(TAG, "sendClipboardData: do not resend clipboard data");
            return;
        }

        // The value is recorded before the instance check, so it counts as the last value even if
        // the session is down and nothing is sent.
        mLastClipboardData = data;
        if (!checkInstanceAvailable()) {
            Log.e(TAG, "sendClipboardData: checkInstanceAvailable false");
            return;
        }

        // For "uri" the data is a newline-separated list of paths. On mInputExecutor, every entry
        // directly in /sdcard/media that is not in the list is deleted. File.equals compares path
        // strings, so only paths spelled exactly like the listed entries are kept.
        if ("uri".equals(type)) {
            String[] keepFilePaths = data.split("\n");
            File directory = new File("/sdcard/media");
            List<File> keepFiles = new ArrayList<>();
            for (String filePath : keepFilePaths) {
                filePath = filePath.trim();
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    keepFiles.add(file);
                }
            }
            mInputExecutor.execute(() -> {
                cleanupDirectoryKeepMultiple(directory, keepFiles);
                long executeTime = System.currentTimeMillis();
                Log.d(TAG, "File cleanup executed at: " + executeTime);
            });
            data = data.replaceAll("/sdcard/", "file://tablet/");
            Log.d(TAG, "media uri" + data);
        }
        // Types other than "uri" are sent unchanged.
        FreeRdp.sendClipboardData(mRdpInstance, type, data);
    }

    @Override
    public void sendMediaUri(String mediaUri) throws RemoteException {
        Log.d(TAG, "sendMediaUri: newdata " + mediaUri);
        eventAcquire(HANDLE_EXPIRE_TIME);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (TextUtils.isEmpty(mediaUri)) {
            Log.d(TAG, "sendMediaUri: data is null or empty");
            return;
        }
    }

    @Override
    public void sendInputContent(String content) throws RemoteException {
        eventAcquire(HANDLE_EXPIRE_TIME);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        // Null is ignored, but an empty string is still queued and sent. Text goes over the input
        // socket rather than the RDP session, so no instance check is needed; it is encoded with
        // String.getBytes().
        if (content == null) {
            return;
        }

        mInputHandlerExecutor.execute(() -> {
            try {
                if (mInputUdsClient != null) {
                    mInputUdsClient.sendData(content.getBytes());
                }
            } catch (IOException e) {
                Log.d(TAG, "sendInputContent: " + e.getMessage());
            }
        });
    }
    @Override
    public void sendInputEnd() {
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        // Queued on the same executor as sendInputContent, so the end marker goes out after all
        // content queued earlier; no boost is requested here.
        mInputHandlerExecutor.execute(() -> {
            try {
                if (mInputUdsClient != null) {
                    mInputUdsClient.sendEnd();
                }
            } catch (IOException e) {
                Log.d(TAG, "sendInputEnd: " + e.getMessage());
            }
        });
    }

    @Override
    public void startApplicationProgram(String path, String file, int flags) throws RemoteException {
        Log.d(TAG, "startApplicationProgram: ");
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }
        // An empty path is ignored; file and flags are passed through unchanged.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "startApplicationProgram: checkInstanceAvailable false");
            return;
        }

        mInputHandlerExecutor.execute(() -> {
            FreeRdp.startApplicationProgram(mRdpInstance, path, file, flags);
        });
    }

    /**
     * Starts the app and arms the start check. Clearing mHasReceivedAppExit marks a run in
     * progress, so a later registerCallback will wait for its exit. The reset result and removed
     * pending check leave exactly one check per start, armed 2000 ms after the call. An empty cmd
     * returns after these resets without starting anything.
     */
    public void startApplication(String cmd, String args, int winFlag) {
        synchronized (mStartAppLock) {
            mHasReceivedAppExit = false;
            mDelayStartApp = false;
        }
        mAppStartResult = -1;
        mHandler.removeCallbacks(mAppStartCheckRunnable);
        if (TextUtils.isEmpty(cmd)) {
            return;
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "startApplication: checkInstanceAvailable false");
            return;
        }
        // Runs on the caller's thread, not on mInputHandlerExecutor; the result arrives later
        // through OnAppStartResult.
        FreeRdp.startApplicationProgram(mRdpInstance, cmd, args, winFlag);
        mHandler.postDelayed(mAppStartCheckRunnable, 2000);
    }

    @Override
    public void setGraphicsSurface(int windowId, Surface surface, boolean isHwSurface, boolean useDRM, boolean useShd) {
        Log.d(TAG, "setGraphicsSurface: windowId " + windowId + ", isHwSurface " + isHwSurface + ", useDRM " + useDRM);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "setGraphicsSurface: checkInstanceAvailable false");
            return;
        }
        // Runs directly on the binder thread, while releaseSurface and destroyWindow are queued
        // behind pending input tasks.
        FreeRdp.setGraphicsSurface(mRdpInstance, windowId, surface, isHwSurface, useDRM, useShd);
    }

    @Override
    public void releaseSurface(int windowId) {
        Log.d(TAG, "releaseSurface: windowId " + windowId);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "releaseSurface: checkInstanceAvailable false");
            return;
        }
        mInputHandlerExecutor.execute(() -> {
            FreeRdp.releaseSurface(mRdpInstance, windowId);
        });
    }

    @Override
    public void destroyWindow(int windowId) {
        Log.d(TAG, "destroyWindow: windowId " + windowId);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "destroyWindow: checkInstanceAvailable false");
            return;
        }
        mInputHandlerExecutor.execute(() -> {
            FreeRdp.destroyWindowContext(mRdpInstance, windowId);
        });
    }

    @Override
    public void setWindowState(int windowId, int state) {
        Log.d(TAG, "setWindowState: windowId " + windowId + ", state " + state);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "setWindowState: checkInstanceAvailable false");
            return;
        }

        mInputHandlerExecutor.execute(() -> {
            FreeRdp.setWindowState(mRdpInstance, windowId, state);
        });
    }

    @Override
    public void resizeWindow(int windowId, int offsetX, int offsetY, int width, int height) throws RemoteException {
        Log.d(TAG, "resizeWindow " + windowId + ", " + offsetX + "," + offsetY + ", " + width + "x" + height);
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        // The instance is checked inside the task, when it runs. Each resize resizes, pauses 100
        // ms, activates the window and pauses another 100 ms, which delays any input queued behind
        // it by about 200 ms.
        mInputHandlerExecutor.execute(() -> {
            if (!checkInstanceAvailable()){
                Log.e(TAG, "handleMessage: checkInstanceAvailable false");
                return;
            }
            FreeRdp.resizeWindow(mRdpInstance, windowId, offsetX, offsetY, width, height);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            FreeRdp.windowActivate(mRdpInstance, windowId, true);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void windowActivate(int windowId, boolean isActive) throws RemoteException {
        Log.d(TAG, "windowActivate: ");
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "windowActivate: checkInstanceAvailable false");
            return;
        }
        mInputHandlerExecutor.execute(() -> {
            FreeRdp.windowActivate(mRdpInstance, windowId, isActive);
        });
    }

    @Override
    public void windowSysCmd(int windowId, int sysCmd) throws RemoteException {
        Log.d(TAG, "windowSysCmd: ");
        String callerPkg = mContext.getPackageManager().getNameForUid(getCallingUid());
        if (!WPS_LAUNCHER_PKG.equals(callerPkg)) {
            throw new SecurityException("Package " + callerPkg + " not allowed to access this service");
        }

        if (!checkInstanceAvailable()) {
            Log.e(TAG, "windowSysCmd: checkInstanceAvailable false");
            return;
        }
        mInputHandlerExecutor.execute(() -> {
            FreeRdp.windowSysCmd(mRdpInstance, windowId, sysCmd);
        });
    }

    /**
     * Sends SC_KILL with window id 0; used after a failed start and on unbind.
     */
    private void killApp() {
        Log.d(TAG, "killApp: ");
        if (!checkInstanceAvailable()) {
            Log.e(TAG, "killApp: checkInstanceAvailable false");
            return;
        }
        FreeRdp.windowSysCmd(mRdpInstance, 0, SC_KILL);
    }

    @Override
    public void OnWindowCommit(int windowId, int parentWindowId, int x, int y, int width, int height) {
        Log.d(TAG, String.format(Locale.CHINA,
                "OnWindowCommit -- windowId:%d, parentWindowId:%d, [x:%d, y:%d, w:%d, h:%d]",
                windowId, parentWindowId, x, y, width, height));

        // The native window context is created before clients are told. If creation fails, it is
        // only logged and clients are still notified; the parent id is not forwarded to them.
        if (!checkInstanceAvailable()) {
            Log.e(TAG, "OnWindowCommit: checkInstanceAvailable false");
            return;
        }

        synchronized (lock) {
            if (!FreeRdp.createWindowContext(mRdpInstance, windowId, parentWindowId, x, y, width, height)) {
                Log.e(TAG, "OnWindowCommit: create window context failed. windowId:" + windowId);
            }

            final int N = mCallbacks.beginBroadcast();
            // One try surrounds the whole loop, so a RemoteException from one callback skips the
            // callbacks after it.
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifyWindowCommit(windowId, x, y, width, height);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "OnWindowCommit: Exception: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnWindowDestroy(int windowId) {
        Log.d(TAG, "OnWindowDestroy: ");
        synchronized (lock) {
            Log.d(TAG, "OnWindowDestroy: windowId " + windowId);

            // Only forwards the event; no native window context is released here, unlike
            // destroyWindow, which the client calls.
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifyWindowDestroy(windowId);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "OnWindowDestroy: Exception: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnWindowMinimize(int windowId) {
        Log.d(TAG, "OnWindowMinimize: windowId " + windowId);
        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    // Each callback has its own try, so one failing client does not stop the
                    // others from being notified.
                    try {
                        mCallbacks.getBroadcastItem(i).NotifyWindowMinimize(windowId);
                    } catch (Exception e) {
                        Log.e(TAG, "OnWindowMinimize: Failed to notify callback[" + i + "]: " + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "OnWindowMinimize: Exception: " + e.getMessage(), e);
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnWindowMaximize(int windowId) {
        Log.d(TAG, "OnWindowMaximize: windowId " + windowId);
        // The most defensive broadcast in the class: null items are skipped, each callback's
        // exceptions are caught separately, and even a failure in finishBroadcast is only logged.
        synchronized (lock) {
            try {
                final int N = mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        IRdpSdkServiceCallback callback = mCallbacks.getBroadcastItem(i);
                        if (callback != null) {
                            callback.NotifyWindowMaximize(windowId);
                        } else {
                            Log.w(TAG, "OnWindowMaximize: Callback[" + i + "] is null, skipping");
                        }
                    } catch (RemoteException e) {
                        Log.w(TAG, "OnWindowMaximize: RemoteException for callback[" + i + "]: " + e.getMessage());
                    } catch (RuntimeException e) {
                        Log.e(TAG, "OnWindowMaximize: RuntimeException for callback[" + i + "]: " + e.getMessage(), e);
                    } catch (Exception e) {
                        Log.e(TAG, "OnWindowMaximize: Exception for callback[" + i + "]: " + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "OnWindowMaximize: Exception in beginBroadcast or loop: " + e.getMessage(), e);
            } finally {
                try {
                    mCallbacks.finishBroadcast();
                } catch (Exception e) {
                    Log.e(TAG, "OnWindowMaximize: Exception in finishBroadcast: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void OnTextCursorUpdate(int windowId, int x, int y) {
        Log.d(TAG, "OnTextCursorUpdate -- windowId:" + windowId + ", [x:" + x + ", y:" + y + "]");

        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            // IllegalStateException thrown inside the loop is caught as well, but beginBroadcast
            // sits outside the try, so an exception from it still propagates.
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifyTextCursorUpdate(windowId, x, y);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "OnTextCursorUpdate: RemoteException: " + e.getMessage());
            } catch (IllegalStateException e) {
                Log.d(TAG, "OnTextCursorUpdate: IllegalStateException: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnImeUpdate(int windowId) {
        // The locale only affects how %d is formatted; the window id is the only value.
        Log.d(TAG, String.format(Locale.CANADA, "OnImeUpdate -- windowId:%d", windowId));

        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifyImeUpdate(windowId);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "OnImeUpdate: Exception: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnWindowPlayMode(int windowId, boolean isPlayMode) {
        Log.d(TAG, String.format(Locale.CANADA, "OnWindowPlayMode -- windowId:%d, isPlayMode:%b", windowId, isPlayMode));

        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifyWindowPlayMode(windowId, isPlayMode);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "OnWindowPlayMode: Exception: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnGraphicsUpdate(long instance, int x, int y, int width, int height, int stride) {
        // Graphics updates are not forwarded to clients; they only keep the performance boost
        // alive in 100 ms windows while frames arrive.
        eventAcquire(RETURN_EXPIRE_TIME);
    }

    @Override
    public void OnCursorUpdate(int xPos, int yPos, int width, int height) {
        Log.d(TAG, "OnCursorUpdate: " + xPos + ";" + yPos + ";" + width+ ";" + height);
        
        // A new ARGB_8888 bitmap of the reported size is made for each update, and FreeRdp fills
        // it before it is sent as a Parcelable. A width or height of zero makes createBitmap throw
        // IllegalArgumentException.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FreeRdp.updateCursor(mRdpInstance, bitmap, xPos, yPos, width, height);

        Log.d(TAG, "OnCursorUpdate after: " + bitmap);
        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifyCursorUpdate(bitmap, xPos, yPos);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "OnCursorUpdate: Exception: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnSurfaceGraphicsUpdate(int windowId, int x, int y, int width, int height) {
        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    mCallbacks.getBroadcastItem(i).NotifySurfaceGraphicsUpdate(windowId, x , y, width, height);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "NotifySurfaceGraphicsUpdate: Exception: " + e.getMessage());
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnRemoteClipboardChanged(String data, byte[] image) {
        Log.d(TAG, "OnRemoteClipboardChanged data=" + data + ", bytes=" + image);
        // Text takes priority over an image. The text is stored in mLastClipboardData first, so
        // when the local clipboard change comes back through sendClipboardData it is recognised
        // and not sent again. An empty image array is ignored.
        if (data != null || image != null) {
            if (!TextUtils.isEmpty(data)) {
                mLastClipboardData = data;
                ClipboardWatcherManager.getInstance(mContext).writeTextToClipboard(data);
            } else if (image != null && image.length > 0) {
                ClipboardWatcherManager.getInstance(mContext).writeImageToClipboard(mContext, image);
            }
        }
    }

    @Override
    public void OnServerAppExit(int status, long fd) {
        Log.d(TAG, "OnServerAppExit: fd=" + fd + ", last=" + mAppFd);
        // The exit is always recorded. If registerCallback is waiting for it, the waiter is woken
        // and the method returns without notifying clients, because a new start follows at once.
        synchronized (mStartAppLock) {
            mHasReceivedAppExit = true;
            if (mDelayStartApp) {
                mStartAppLock.notify();
                return;
            }
        }

        // Only the exit of the current run notifies clients, with status 0 whatever status was
        // reported. For example, fd 42 with mAppFd 42 notifies, while fd 7 or fd 0 is ignored.
        if (fd != 0 && fd == mAppFd) {
            notifyAppExit(0);
        }
    }

    /**
     * Statuses sent by this class: 0 the app exited, 1 recovery gave up, 2 the session
     * disconnected, 3 the user switched.
     */
    private void notifyAppExit(int status) {
        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).NotifyAppExit(status);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Callback " + i + " failed: " + e.getMessage(), e);
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
            Log.d(TAG, "OnServerAppExit: APP exit");
        }
    }

    @Override
    public void OnAppStartResult(int status, long fd) {
        Log.d(TAG, "OnAppStartResult: " + status + ", " + fd);
        // Stored before anything else, so a success that arrives before the 2000 ms check stops
        // mAppStartResult from triggering a container restart.
        mAppStartResult = status;
        if (status != WPS_START_SUCCESS) {
            mAppFd = 0;
            killApp();

            // Failures are retried with empty arguments rather than mStartPath. retryStartWpsCount
            // goes 0→1→2→3 over three retries; the fourth failure reports WPS_START_ERROR and
            // resets the count. Each retry goes through startApplication, which arms a new start
            // check.
            if (retryStartWpsCount < WPS_START_MAXRETRIES) {
                Log.d(TAG, "OnAppStartResult: retrying... attempt " + (retryStartWpsCount + 1));
                retryStartWpsCount++;
                startApplication(WPS_CMD, "", 0);
            } else {
                Log.d(TAG, "OnAppStartResult: max retry attempts reached");
                retryStartWpsCount = 0;
                notifyStartWpsResult(WPS_START_ERROR);
            }
        } else {
            retryStartWpsCount = 0;
            mAppFd = fd;
            notifyStartWpsResult(WPS_START_SUCCESS);
        }
    }

    private void notifyStartWpsResult(int status) {
        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).NotifyWpsStartResult(status);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Callback " + i + " failed: " + e.getMessage(), e);
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    /**
     * Same broadcast as notifyPdfPathReceived; this one is reached through the native listener,
     * the other is public for in-process callers.
     */
    @Override
    public void OnPdfPathReceived(String pdfPath) {
        Log.d(TAG, "PDF path received: " + pdfPath);

        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).PdfPathReceived(pdfPath);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Callback " + i + " failed: " + e.getMessage(), e);
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    @Override
    public void OnGraphicsResize(int width, int height, int bpp) { }

    @Override
    public void OnPreConnect(long instance) { }

    @Override
    public void OnSettingsChanged(int width, int height, int bpp) { }

    /**
     * Closes and releases any previous client before making a new one, so at most one socket is
     * open. connect failures are only logged.
     */
    private void connectInputSocketClient() {
        Log.d(TAG, "connectInputSocketClient: start");
        try {
            if (mInputUdsClient != null) {
                mInputUdsClient.close();
                mInputUdsClient.release();
            }
            mInputUdsClient = new InputUdsSocketClient(new InputUdsSocketClient.OnDataReceivedListener() {
                @Override
                public void onDataReceived(byte[] data) {
                    // Parsing runs on mInputHandlerExecutor, in order with the outgoing input
                    // tasks.
                    mInputHandlerExecutor.execute(() -> {
                        if (data == null || data.length == 0) {
                            Log.w(TAG, "Received null or empty data");
                            return;
                        }

                        // The packet is a sequence of little-endian 32-bit words. Type 0 is
                        // followed by four ints (left, top, width, height). Any other word is a
                        // type on its own, and types 1 to 3 overwrite imeLastValue. For example,
                        // words [1][0][l][t][w][h][2] record a cursor rectangle and end with
                        // imeLastValue 2.
                        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                        int imeLastValue = 0;
                        boolean hasCursorRect = false;

                        int cursorLeft = 0;
                        int cursorTop = 0;
                        int cursorWidth = 0;
                        int cursorHeight = 0;

                        // parse data
                        while (buffer.position() + 4 <= buffer.limit()) {
                            int type = buffer.getInt();
                            if (type == INPUT_CURSORRECT) {
                                // If fewer than 16 bytes follow a type 0, no rectangle is recorded
                                // and the loop goes on reading the remaining bytes as types.
                                // Trailing bytes shorter than 4 are ignored.
                                if (buffer.position() + 16 <= buffer.limit()) {
                                    hasCursorRect = true;
                                    cursorLeft = buffer.getInt();
                                    cursorTop = buffer.getInt();
                                    cursorWidth = buffer.getInt();
                                    cursorHeight = buffer.getInt();
                                }
                            } else if (type == INPUT_ACTIVATE || type == INPUT_DEACTIVATE || type == INPUT_ICRESTORE) {
                                imeLastValue = type;
                            }
                        }

                        // parse imeLastValue
                        if (imeLastValue == INPUT_ACTIVATE || imeLastValue == INPUT_DEACTIVATE || imeLastValue == INPUT_ICRESTORE) {
                            synchronized (lock) {
                                final int N = mCallbacks.beginBroadcast();
                                try {
                                    for (int i = 0; i < N; i++) {
                                        mCallbacks.getBroadcastItem(i).NotifyImeActive(imeLastValue);
                                    }
                                } catch (RemoteException e) {
                                    Log.d(TAG, "APP exit fail " + e.getMessage());
                                } finally {
                                    mCallbacks.finishBroadcast();
                                }
                            }
                            Log.d(TAG, "onDataReceived: active = " + imeLastValue);
                        }

                        // parse cursorRect
                        if (hasCursorRect) {
                            Log.d(TAG, "onDataReceived: cursorRect->left: " + cursorLeft);
                            Log.d(TAG, "onDataReceived: cursorRect->top: " + cursorTop);
                            Log.d(TAG, "onDataReceived: cursorRect->width: " + cursorWidth);
                            Log.d(TAG, "onDataReceived: cursorRect->height: " + cursorHeight);
                        }
                    });
                }

                @Override
                public void onError(IOException e) {
                    Log.e(TAG, "Error receiving data", e);
                }
            });

            mInputUdsClient.connect();
        } catch (IOException e) {
            Log.d(TAG, "connectInputSocketClient: " + e.getMessage());
        }
    }

    /**
     * Reads the first four bytes as a little-endian int, e.g. {1,0,0,0} gives 1 and null gives 0.
     * Arrays shorter than four bytes make getInt throw BufferUnderflowException.
     */
    public int getFirstFourBytesAsInt(byte[] data) {
        if (data == null) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Replaces any previous watcher. The new one starts watching only if the pipe file exists at
     * this moment; otherwise it stays idle until the next successful connect calls this again.
     */
    private void observeUrlOpen() {
        if (openUrlWatcher != null) {
            openUrlWatcher.stopWatching();
        }
        openUrlWatcher = new OpenUrlWatcher(new OpenUrlWatcher.OnPipeContentListener() {
            @Override
            public void onContentReceived(String content) {
                Log.d(TAG, "onContentReceived: content " + content);
            }

            @Override
            public void onUrlDetected(String url) {
                Log.d(TAG, "onUrlDetected: url " + url);
                synchronized (lock) {
                    final int N = mCallbacks.beginBroadcast();
                    try {
                        for (int i = 0; i < N; i++) {
                            mCallbacks.getBroadcastItem(i).NotifyOpenUrl(url);
                        }
                    } catch (RemoteException e) {
                        Log.d(TAG, "APP exit fail " + e.getMessage());
                    } finally {
                        mCallbacks.finishBroadcast();
                    }
                }
            }
        });

        if (openUrlWatcher.isPipeFileExists()) {
            openUrlWatcher.startWatching();
        } else {
            Log.d(TAG, "observeUrlOpen: file is not exit");
        }
    }

    /**
     * Runs on every successful connect, including reconnects during recovery. It clears all
     * recovery flags and replaces the input socket and the URL watcher with new ones.
     */
    @Override
    public void OnConnectionSuccess(long instance) {
        synchronized (lock) {
            Log.d(TAG, "OnConnectionSuccess: ");
            mRetryCount = 0;
            mRebootContainer = false;
            mResetContainer = false;
            mRetryStartWps = false;
            connectInputSocketClient();
            observeUrlOpen();

            // Reading with an empty default means an unset property never starts the copy service.
            if (STATUS_SUCCESS.equals(SystemPropertiesHelper.get(KEY_PROP_COPY_FILE_STATE_CONFIG, ""))) {
                Log.d(TAG, "startForegroundCopyServiceNotification()");
                startForegroundCopyServiceNotification();
            }
        }
    }

    @Override
    public void OnConnectionFailure(long instance) {
        synchronized (lock) {
            // Clearing the instance first makes every client call return early during recovery.
            // Retries sleep 300 ms while holding lock, so broadcasts and instance reads wait too.
            mRdpInstance = RDP_INSTANCE_DEFAULT;
            Log.d(TAG, "OnConnectionFailure: retryCount=" + mRetryCount +
                    ", rebootContainer=" + mRebootContainer +
                    ", resetContainer=" + mResetContainer);

            // Escalation ladder. Twenty reconnects (mRetryCount 0 through 19) come first. The next
            // failure clears the count and restarts the container. After another twenty failures
            // it resets the container. After twenty more, with both stages marked, it sends
            // NotifyAppExit(1) and clears both flags.
            if (mRetryCount < RDP_CONNECT_MAXRETRIES) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // The count is raised after connectFreeRdp returns, so a failure reported during
                // that call still sees the old count.
                connectFreeRdp();
                mRetryCount++;
                return;
            }

            mRetryCount = 0;
            if (mRebootContainer && mResetContainer) {
                Log.d(TAG, "OnConnectionFailure after reset container");
                mRebootContainer = false;
                mResetContainer = false;
                notifyAppExit(1);
                return;
            }

            if (!mRebootContainer) {
                mRebootContainer = true;
                toggleWestonContainer();
                return;
            }

            if (!mResetContainer) {
                Log.d(TAG, "OnConnectionFailure: resetContainer");
                mResetContainer = true;
                // The status is set to STATUS_ERROR before the reset is requested, so a leftover
                // "1" from an earlier reset is not mistaken for completion.
                SystemPropertiesHelper.set(RESET_CONTAINER_STATUS, STATUS_ERROR);
                SystemPropertiesHelper.set(RESET_CONTAINER, "1");
                // Stops any poll still running from an earlier reset, so only one poll exists at a
                // time.
                cancelAndShutdownScheduler();
                scheduler = Executors.newSingleThreadScheduledExecutor();
                long startTime = System.currentTimeMillis();

                // Polls on its own thread every 2000 ms, starting at once. The start time is
                // compared with elapsed milliseconds, so CONTAINER_RESET_TIMEOUT_MS (10000)
                // gives a 10 s limit, about 5 polls. The container is restarted either on timeout
                // or when the status turns "1".
                scheduledFuture = scheduler.scheduleWithFixedDelay(() -> {
                    if (System.currentTimeMillis() - startTime >= CONTAINER_RESET_TIMEOUT_MS) {
                        Log.w(TAG, "Container reset timeout reached, cancelling task");

                        // Called from inside its own task. cancel(false) and shutdown do not
                        // interrupt the running task, so the container toggle below still runs on
                        // the poll thread.
                        cancelAndShutdownScheduler();
                        toggleWestonContainer();
                        return;
                    }

                    String value = SystemPropertiesHelper.get(RESET_CONTAINER_STATUS, STATUS_ERROR);
                    Log.w(TAG, "Container reset status=" + value);
                    if (STATUS_SUCCESS.equals(value)) {
                        cancelAndShutdownScheduler();
                        // Set back to STATUS_ERROR so the next reset starts from a known value.
                        SystemPropertiesHelper.set(RESET_CONTAINER_STATUS, STATUS_ERROR);
                        toggleWestonContainer();
                    }
                }, 0, CONTAINER_RESET_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Repeat calls do nothing, because both fields are null after the first call. It is called
     * from lock-holding threads and from the poll thread itself.
     */
    private void cancelAndShutdownScheduler() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }

        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * If WESTON_START reads "1" (an unset property also counts as "1"), the container is stopped
     * and the caller's thread sleeps DELAY_START_TIME_MS before restarting it, then a new session
     * is connected. It runs on whichever thread calls it: the handler thread, the poll thread or a
     * native callback thread.
     */
    private void toggleWestonContainer() {
        Log.d(TAG, "toggleWestonContainer: Restarting container");
        if (STATUS_SUCCESS.equals(SystemPropertiesHelper.get(WESTON_START, STATUS_SUCCESS))) {
            SystemPropertiesHelper.set(WESTON_START, "0");
            Log.d(TAG, "toggleWestonContainer: Stopped container");
            
            try {
                Thread.sleep(DELAY_START_TIME_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        SystemPropertiesHelper.set(WESTON_START, "1");
        connectFreeRdp();
        Log.d(TAG, "toggleWestonContainer: Started container");
    }

    /**
     * Every reconnect reuses mStartPath from the last accepted registerCallback. The result is
     * FreeRdp.connect's return value, and it is false when the instance cannot be created or an
     * exception is thrown.
     */
    private boolean connectFreeRdp() {
        try {
            synchronized (lock) {
                mRdpInstance = FreeRdp.createInst(mContext);
            }
            if (!checkInstanceAvailable()) {
                Log.e(TAG, "connectFreeRdp: checkInstanceAvailable false");
                return false;
            }
            return FreeRdp.connect(mContext, mRdpInstance, mStartPath);
        } catch (Exception e) {
            Log.d(TAG, "connectFreeRdp: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void OnDisconnecting(long instance) { }

    @Override
    public void OnDisconnected(long instance) {
        // During app-start recovery the disconnect is expected from the container toggle, so the
        // service stays up. Otherwise clients get status 2 and the service stops. mRetryStartWps
        // is cleared by OnConnectionSuccess or registerCallback.
        if (!mRetryStartWps) {
            synchronized (lock) {
                mRdpInstance = RDP_INSTANCE_DEFAULT;
            }
            notifyAppExit(2);
            ((RdpSdkService) mContext).stopRdpSdkService();
        }
        Log.d(TAG, "OnDisconnected: Rdp is disconnect mRetryStartWps:" + mRetryStartWps);
    }

    /**
     * Set-up order: watchdog, container property cycled "0" then "1" with no pause (unlike
     * toggleWestonContainer), package and user-switch receivers, DNS monitoring, native server
     * thread, then the debug property watcher.
     */
    public void onInit() {
        Log.d(TAG, "onInit: ");
        new WatchdogThread().start();
        if (STATUS_SUCCESS.equals(SystemPropertiesHelper.get(WESTON_START, STATUS_SUCCESS))) {
            SystemPropertiesHelper.set(WESTON_START, "0");
        }
        SystemPropertiesHelper.set(WESTON_START, "1");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // not match them.
        filter.addDataScheme("package");

        mPackageChangeMonitor = new PackageChangeMonitor();
        mPackageChangeMonitor.registerPackageChangeListener(packageChangeListener);
        mContext.registerReceiver(mPackageChangeMonitor, filter);

        mUserSwitchMonitor = new UserSwitchMonitor();
        IntentFilter userSwitchFilter = new IntentFilter(ACTION_USER_SWITCHED);
        mUserSwitchMonitor.registerUserSwitchListener(userSwitchListener);
        mContext.registerReceiver(mUserSwitchMonitor, userSwitchFilter);

        mDnsMonitor = new DnsMonitor(mContext);
        mDnsMonitor.setDnsChangeListener(dnsChangeListener);
        mDnsMonitor.startMonitoring();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own unnamed thread so onInit returns without waiting for it.
                LibFreeRDP.startServer();
            }
        }).start();

        setupPropertyWatcher();
    }

    private void setupPropertyWatcher() {
        // Only changes to DBLOG_SWITCH_KEY are acted on; other keys reported to this listener are
        // ignored.
        mListener = (key, newValue) -> {
            if (DBLOG_SWITCH_KEY.equals(key)) {
                updateDebugMode(newValue);
            }
        };

        SystemPropertiesHelper.addPropertyChangeListener(mListener);
        SystemPropertiesHelper.startWatchingProperty(DBLOG_SWITCH_KEY);
    }

    private void updateDebugMode(String newValue) {
        Log.d(TAG, "updateDebugMode: value " + newValue);
        // With no session the change is dropped, and it is not applied again when a session later
        // connects.
        if (!checkInstanceAvailable()) {
            Log.e(TAG, "windowSysCmd: checkInstanceAvailable false");
            return;
        }
        if (newValue == null) {
            newValue = "0";
        }

        // Both the native session and the input socket get the switch: LOG_OPEN with byte "1", or
        // LOG_CLOSE with byte "0".
        if ("1".equals(newValue) || "true".equals(newValue)) {
            FreeRdp.windowSysCmd(mRdpInstance, 0, LOG_OPEN);
            try {
                if (mInputUdsClient != null) {
                    mInputUdsClient.sendLogSwitch("1".getBytes());
                }
            } catch (IOException e) {
                Log.d(TAG, "sendInputContent: log " + e.getMessage());
            }
        } else {
            FreeRdp.windowSysCmd(mRdpInstance, 0, LOG_CLOSE);
            try {
                if (mInputUdsClient != null) {
                    mInputUdsClient.sendLogSwitch("0".getBytes());
                }
            } catch (IOException e) {
                Log.d(TAG, "sendInputContent: log " + e.getMessage());
            }
        }
    }

    public void onUnbind() {
        Log.d(TAG, "onUnbind: ");
        // Only the app is killed; the session and instance stay, so a later registerCallback takes
        // the existing-instance path.
        if (checkInstanceAvailable()) {
            killApp();
        }
    }

    /**
     * Tears down in order: receivers, DNS and property watching, callbacks, input socket, both
     * executors, the URL watcher, the native session, the reset scheduler, the container property,
     * then the copy service.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");

        if (mPackageChangeMonitor != null) {
            try {
                mPackageChangeMonitor.clearAllListeners();
                mContext.unregisterReceiver(mPackageChangeMonitor);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Failed to unregister DataClearMonitor receiver: " + e.getMessage());
            }
            mPackageChangeMonitor = null;
        }

        if (mUserSwitchMonitor != null) {
            try {
                mUserSwitchMonitor.unregisterUserSwitchListener(userSwitchListener);
                mContext.unregisterReceiver(mUserSwitchMonitor);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Failed to unregister UserSwitchMonitor receiver: " + e.getMessage());
            }
            mUserSwitchMonitor = null;
        }

        if (mDnsMonitor != null) {
            mDnsMonitor.stopMonitoring();
        }

        if (mListener != null) {
            SystemPropertiesHelper.stopWatchingProperty();
            SystemPropertiesHelper.removePropertyChangeListener(mListener);
            mListener = null;
        }

        // kill unregisters every callback and disables the list, so any later register on it
        // fails.
        mCallbacks.kill();

        if (mInputUdsClient != null) {
            mInputUdsClient.close();
            mInputUdsClient.release();
            mInputUdsClient = null;
        }

        // Each executor gets up to 5 s to drain and another 5 s after shutdownNow, so this step
        // can block for as long as 20 s across both executors.
        if (mInputHandlerExecutor != null) {
            mInputHandlerExecutor.shutdown();
            try {
                if (!mInputHandlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    mInputHandlerExecutor.shutdownNow();
                    if (!mInputHandlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                        Log.w(TAG, "Input handler executor did not terminate");
                    }
                }
            } catch (InterruptedException e) {
                mInputHandlerExecutor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so the caller can
                // still see the interrupt.
                Thread.currentThread().interrupt();
            }
            mInputHandlerExecutor = null;
        }

        if (mInputExecutor != null) {
            mInputExecutor.shutdown();
            try {
                if (!mInputExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    mInputExecutor.shutdownNow();
                    if (!mInputExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                        Log.w(TAG, "Input handler executor did not terminate");
                    }
                }
            } catch (InterruptedException e) {
                mInputExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            mInputExecutor = null;
        }

        if (openUrlWatcher != null) {
            openUrlWatcher.stopWatching();
            openUrlWatcher = null;
        }

        if (checkInstanceAvailable()) {
            FreeRdp.disConnect(mRdpInstance);
        }

        synchronized (lock) {
            mRdpInstance = RDP_INSTANCE_DEFAULT;
        }

        cancelAndShutdownScheduler();
        // Leaves the container stopped; onInit starts it again on the next run.
        SystemPropertiesHelper.set(WESTON_START, "0");
        if (STATUS_SUCCESS.equals(SystemPropertiesHelper.get(KEY_PROP_COPY_FILE_STATE_CONFIG, ""))) {
            Log.d(TAG, "stopForegroundCopyServiceNotification()");
            stopForegroundCopyServiceNotification();
        }
    }

    /**
     * The value is read under lock but can be stale right after it returns; callers that queue
     * work read mRdpInstance again when the task runs.
     */
    private boolean checkInstanceAvailable() {
        return getRdpInstance() != RDP_INSTANCE_DEFAULT;
    }

    private long getRdpInstance() {
        synchronized (lock) {
            return mRdpInstance;
        }
    }
    private void eventAcquire(int handleExpireTime) {
        Log.d(TAG, "eventAcquire");
        // Throttle. A request is skipped while the last handle is positive and younger than the
        // window. With 500 ms, calls at 0, 300 and 600 ms acquire at 0 and 600. A failed acquire
        // leaves mLastAcquireTime unchanged, so the next call tries again at once.
        if (handle > 0 && System.currentTimeMillis() - mLastAcquireTime < handleExpireTime) {
            Log.d(TAG, "The frequency has already been increased, handle = " + handle);
            return;
        }

        try {
            handle = mUahClient.acquireEvent(new UAHEventRequest(UAHEVENTSWIPSLOWV, PKGNAME, handleExpireTime, RESOURCE_INFOS));
            if (handle > 0) {
                mLastAcquireTime = System.currentTimeMillis();
                Log.d(TAG, "eventAcquire success, handle: " + handle);
            }
        } catch (Exception e) {
            Log.e(TAG, "UAH----Failed to acquireEvent: " + e.getMessage(), e);
        }
    }

    public void notifyPdfPathReceived(String pdfPath) {
        Log.d(TAG, "PDF path received: " + pdfPath);

        synchronized (lock) {
            final int N = mCallbacks.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).PdfPathReceived(pdfPath);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Callback " + i + " failed: " + e.getMessage(), e);
                    }
                }
            } finally {
                mCallbacks.finishBroadcast();
            }
        }
    }

    private static void cleanupDirectory(File directory, File keepFile) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.equals(keepFile)) {
                        if (file.delete()) {
                            Log.d(TAG, " file deleted: " + file.getAbsolutePath());
                        } else {
                            Log.w(TAG, "Failed to delete  file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }
    /**
     * Deletes only the top-level entries of directory that match no keep entry by File.equals;
     * nested files are not touched, and a non-empty subdirectory fails to delete and is logged. An
     * empty keep list deletes everything, and a missing directory does nothing.
     */
    private static void cleanupDirectoryKeepMultiple(File directory, List<File> keepFiles) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    boolean shouldKeep = false;
                    for (File keepFile : keepFiles) {
                        if (file.equals(keepFile)) {
                            shouldKeep = true;
                            break;
                        }
                    }

                    if (!shouldKeep) {
                        if (file.delete()) {
                            Log.d(TAG, "file deleted: " + file.getAbsolutePath());
                        } else {
                            Log.w(TAG, "Failed to delete file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * startForegroundService requires ImageCopyService to call startForeground soon after it
     * starts; stopForegroundCopyServiceNotification stops it with stopService.
     */
    private void startForegroundCopyServiceNotification() {
        Intent intent = new Intent(mContext, ImageCopyService.class);
        mContext.startForegroundService(intent);
    }

    private void stopForegroundCopyServiceNotification() {
        Intent intent = new Intent(mContext, ImageCopyService.class);
        mContext.stopService(intent);
    }

}
