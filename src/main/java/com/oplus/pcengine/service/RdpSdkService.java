/*
 * Hosts the RdpSdkServiceImpl binder and controls how long the service and its process live.
 * onCreate registers a listener with SuicideReceiver, launches PermissionActivity when
 * notifications are not allowed, and initializes the binder. Starting the service moves it to the
 * foreground with an ongoing notification. Each unbind schedules a 10-minute alarm whose broadcast
 * reaches SuicideReceiver, and its callback stops the service. scheduleSuicide and cancelSuicide
 * share alarmManager and suicideIntent, and onDestroy ends by killing the whole process.
 */
package com.oplus.pcengine.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.oplus.pcengine.IRdpSdkServiceCallback;
import com.oplus.pcengine.R;
import com.oplus.pcengine.permission.PermissionActivity;
import com.oplus.pcengine.permission.PermissionNotifacationManage;
import com.oplus.pcengine.permission.PermissionNotificationListener;
import com.oplus.pcengine.receiver.SuicideReceiver;
import com.oplus.pcengine.service.impl.RdpSdkServiceImpl;

/**
 * RDP SDK 服务
 * 支持前台模式以保活服务，解绑后10分钟自动退出服务
 */
public class RdpSdkService extends Service {
    
    private static final String TAG = "RdpSdkService";
    private static final String PREFIX = "/sdcard/temp";
    private static final String A2PREFIX = "/data/a2lrootfs/tablet/";
    
    private static final String CHANNEL_ID = "com.oplus.pcengine";
    /**
     * startForeground always posts under this one ID, so repeated calls update a single
     * notification instead of adding more.
     */
    private static final int NOTIFICATION_ID = 998;
    
    /**
     * 10 × 60 × 1000 = 600000 ms; scheduleSuicide adds it to the elapsed-realtime clock.
     */
    private static final long EXIT_DELAY = 600000; // 10 minutes
    
    // RDP instance default value
    private static final long RDP_INSTANCE_DEFAULT = -1;
    private AlarmManager alarmManager;
    /**
     * Set by scheduleSuicide. cancelSuicide treats a non-null value as a pending alarm and always
     * resets it to null.
     */
    private PendingIntent suicideIntent;
    
    private final static RemoteCallbackList<IRdpSdkServiceCallback> mCallbacks = new RemoteCallbackList<IRdpSdkServiceCallback>();

    private Handler mHandler;
    private Runnable mExitRunnable;
    
    // Binder implementation backed by RdpSdkServiceImpl
    public final RdpSdkServiceImpl mBinder = new RdpSdkServiceImpl(this);

    /**
     * Set only in onCreate, when the permission is missing. Once posting is allowed it promotes
     * the service to the foreground; a false result changes nothing.
     */
    private final PermissionNotificationListener notificationListener = new PermissionNotificationListener() {
        @Override
        public void onNotificationResult(boolean success) {
            if (success) {
                startForeground();
            }
        }
    };
    
    /**
     * 处理自毁广播回调
     */
    private void handleSuicideCallback() {
        // The alarm is cancelled before stopping so a pending one cannot fire against a stopping
        // service. Exceptions are logged and not passed back to the receiver's caller.
        Log.d(TAG, "handleSuicideCallback: Handling suicide callback");
        
        try {
            // 首先取消自毁计划（如果有的话）
            cancelSuicide();
            // 停止服务自身
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "handleSuicideCallback: Error handling suicide callback", e);
        }
    }
    
    /**
     * 自毁广播监听器
     */
    private final SuicideReceiver.OnStopServiceListener mSuicideListener = 
        new SuicideReceiver.OnStopServiceListener() {
            @Override
            public void onStopService() {
                Log.d(TAG, "mSuicideListener: Received stop service callback");
                handleSuicideCallback();
            }
        };
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        
        // Register suicide receiver callback
        SuicideReceiver.addStopServiceListener(mSuicideListener);
        
        // Check notification permission
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
             // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
             // Initialization below runs without waiting for the user's answer.
             PermissionNotifacationManage.getInstance().setPermissionListener(notificationListener);
             // Launch permission activity
             Intent intent = new Intent(this, PermissionActivity.class);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             startActivity(intent);
        }

        // Initialize service via Impl
        mBinder.onInit();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start foreground service immediately to ensure promptness
        startForeground();
        // After the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        // Returning true makes later binds go to onRebind. onRebind only calls super, so this
        // alarm stays pending unless stopExitThread, a new schedule or the suicide callback
        // cancels it.
        synchronized(this) {
            // Unbind logic via Impl
            mBinder.onUnbind();
            startExitThread();
        }
        return true; 
    }
    
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        
        // Cleanup via Impl
        mBinder.onDestroy();
        
        // Clear all listeners
        SuicideReceiver.clearAllListeners();
        
        // Cancel scheduled suicide
        cancelSuicide();
        
        // Stop foreground service and remove the notification
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();

        Log.d(TAG, "onDestroy: end");
        
        // Force exit process (quietly)
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * 启动前台服务
     */
    private void startForeground() {
        // The channel must exist before the notification is posted. Creating it again with the
        // same ID does not add a second channel.
        createNotificationChannel();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        // Tapping the notification opens this app's system settings page. Apps targeting Android
        // 12 or later must state PendingIntent mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_launcher) 
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        // Called from onStartCommand on every start and from the permission listener. Repeat calls
        // only refresh the notification.
        startForeground(NOTIFICATION_ID, notification);
    }
    
    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }
    
    /**
     * 启动退出定时器线程
     */
    public void startExitThread() {
        Log.d(TAG, "startExitThread: ");
        // No thread is created; the delay is carried by AlarmManager, so it survives the device
        // sleeping.
        scheduleSuicide();
    }
    
    /**
     * 停止退出定时器线程
     */
    public void stopExitThread() {
        Log.d(TAG, "stopExitThread: ");
        cancelSuicide();
    }
    
    /**
     * 调度自毁定时器
     */
    private void scheduleSuicide() {
        Log.d(TAG, "scheduleSuicide: Scheduling service exit in " + EXIT_DELAY + "ms");
        
        // Cancel existing suicide plan
        cancelSuicide();
        
        // Get AlarmManager
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        
        if (alarmManager == null) {
            Log.e(TAG, "scheduleSuicide: Failed to get AlarmManager service");
            return;
        }
        
        try {
            // Create PendingIntent
            Intent intent = new Intent(this, SuicideReceiver.class);
            // The same intent and request code 0 give the same PendingIntent each time, and
            // FLAG_UPDATE_CURRENT reuses it.
            suicideIntent = PendingIntent.getBroadcast(
                this, 
                0, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Calculate trigger time (current time + delay time)
            long triggerTime = SystemClock.elapsedRealtime() + EXIT_DELAY;
            
            // Set alarm - use ELAPSED_REALTIME_WAKEUP to wake the device, also while idle
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerTime,
                suicideIntent
            );
            
            Log.d(TAG, "scheduleSuicide: Suicide scheduled for " + triggerTime);
            
        } catch (Exception e) {
            // When scheduling fails the service keeps running with no exit timer.
            Log.e(TAG, "scheduleSuicide: Failed to schedule suicide", e);
        }
    }
    
    /**
     * 取消自毁定时器
     */
    private void cancelSuicide() {
        Log.d(TAG, "cancelSuicide: Cancelling scheduled suicide");
        
        // A null alarmManager means nothing was ever scheduled.
        if (alarmManager != null && suicideIntent != null) {
            try {
                alarmManager.cancel(suicideIntent);
                Log.d(TAG, "cancelSuicide: Suicide alarm cancelled");
            } catch (Exception e) {
                Log.w(TAG, "cancelSuicide: Failed to cancel alarm", e);
            } finally {
                suicideIntent = null;
            }
        } else {
            Log.d(TAG, "cancelSuicide: No active suicide alarm to cancel");
        }
    }
    
    /**
     * 停止 RDP SDK 服务
     */
    public void stopRdpSdkService() {
        Log.d(TAG, "stopRdpSdkService: ");
        // A bound service is destroyed only after all clients unbind. Destruction then runs
        // onDestroy and the process kill.
        stopSelf();
    }
}
