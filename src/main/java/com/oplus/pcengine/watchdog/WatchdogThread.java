/*
 * Runs a heartbeat on its own HandlerThread. start writes the health and heartbeat system
 * properties once, then rewrites the health property every 60 seconds through a task that reposts
 * itself. stop removes the pending task and quits the thread. Writes go through
 * SystemPropertiesHelper, so failures are only logged.
 */
package com.oplus.pcengine.watchdog;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.oplus.pcengine.utils.SystemPropertiesHelper;

/**
 * Pcengine WatchdogThread
 */
public class WatchdogThread {
    // 定义线程的名称
    private static final String TAG = "WatchdogThread";
    /**
     * The property keys and the fixed values written to them by start and by the periodic task.
     */
    private static final String PCENGINE_HEALTH_KEY = "vendor.oplus.pcengine.health";
    private static final String PCENGINE_HEALTH_VALUE = "10";
    private static final String PCENGINE_HEARTBEAT_KEY = "vendor.oplus.pcengine.heartbeat";
    private static final String PCENGINE_HEARTBEAT_VALUE = "1";

    // 时间间隔，单位为毫秒
    private static final long INTERVAL_MS = 60000;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private Runnable mWatchdogRunnable;

    // 启动线程的方法
    public void start() {
        // 创建一个 HandlerThread 对象
        mHandlerThread = new HandlerThread(TAG);
        // 启动线程
        mHandlerThread.start();

        // 创建一个 Handler 对象，该对象与 HandlerThread 关联
        mHandler = new Handler(mHandlerThread.getLooper());

        // 定义需要定时执行的任务
        mWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "set: health to 10");
                SystemPropertiesHelper.set(PCENGINE_HEALTH_KEY, PCENGINE_HEALTH_VALUE);
                // 在指定的时间间隔后再次执行该任务
                mHandler.postDelayed(this, INTERVAL_MS);
            }
        };
        // 启动定时任务
        Log.d(TAG, "start: heartbeat ");
        SystemPropertiesHelper.set(PCENGINE_HEALTH_KEY, PCENGINE_HEALTH_VALUE);
        SystemPropertiesHelper.set(PCENGINE_HEARTBEAT_KEY, PCENGINE_HEARTBEAT_VALUE);
        // The first periodic write comes INTERVAL_MS after start, because the writes above cover
        // time zero.
        mHandler.postDelayed(mWatchdogRunnable, INTERVAL_MS);
    }

    // 停止线程的方法
    public void stop() {
        // 停止定时任务
        if (mHandler != null) {
            // Removing the task breaks the repost chain. quitSafely then finishes messages already
            // due and drops delayed ones before the looper exits.
            mHandler.removeCallbacks(mWatchdogRunnable);
        }

        // 停止 HandlerThread
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }
}
