/*
 * Keeps a copy of an image file from the ODM assets path in the data path, running as a foreground
 * service. onCreate posts the notification and then starts checkUpdateFiles on an IO coroutine.
 * That loop waits for the source file, skips the copy when the MD5 digests already match, and
 * otherwise copies with short retries. Each failure uses up part of the shared replicationTime
 * budget. On every exit the loop clears isUpdating and calls stopSelf, and onDestroy cancels the
 * scope.
 */
package com.oplus.pcengine.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.oplus.pcengine.R
import com.oplus.pcengine.utils.AppConstants
import com.oplus.pcengine.utils.FileUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImageCopyService : Service() {
    /**
     * The SupervisorJob keeps one failing child from cancelling the scope, and onDestroy cancels
     * the scope together with any loop still running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * checkUpdateFiles sets this and clears it in its finally block, and checkImageUpdate reads it
     * so it does not launch a second loop.
     */
    private var isUpdating = false

    /**
     * One attempt budget is shared by missing-file polls and failed update rounds, and it is
     * restored to 20 after success or after running out.
     */
    private var replicationTime = 20

    private fun resetReplicationTime() {
        replicationTime = 20
    }


    companion object {
        private const val TAG = "ImageCopyService"
        private const val CHANNEL_ID = "image_copy_service"
        private const val NOTIFICATION_ID = 1001
        /**
         * This is the pause in milliseconds between attempts, so a source file that never appears
         * is polled 20 times with 19 pauses, about 950 ms in all.
         */
        private const val DELAY_TIME = 50L

        /**
         * The channel is registered again on every call, and the notification is marked ongoing so
         * the user cannot swipe it away while the service runs.
         */
        fun createNotification(context: Context): Notification {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.copy_img_service),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.user_copy_img_forground_service)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .build()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The service enters the foreground before any work starts, and the check runs only here,
        // once per service instance.
        startForeground(NOTIFICATION_ID, createNotification(this))
        checkImageUpdate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_NOT_STICKY the system does not recreate the service after killing it, and
        // later start commands do not restart the check.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        serviceScope.cancel()
        Log.e(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * The method calls itself with retryCount 0, 1 and then 2, so a persistent failure makes three
     * copy attempts in a row with no delay before it returns false.
     */
    private suspend fun performImageUpdateWithRetry(retryCount: Int): Boolean {
        try {
            Log.d(TAG, "performWpsUpdateAndMountWithRetry")
            val copySuccess =copyImageToData(AppConstants.ODM_ETC_ASSETS_PATH + AppConstants.USRIMG, AppConstants.DATA_FILE_PATH + AppConstants.USRIMG)
            if (!copySuccess) {
                if (retryCount < 2) {
                    Log.w(TAG, "Image file copy failed, the ${retryCount + 1} times retry...")
                    return performImageUpdateWithRetry(retryCount + 1)
                }
                Log.e(TAG, "Image file copy failed, Retried twice but still failed.")
                return false
            }
            // A successful copy refills the shared budget so the next check begins with all 20
            // attempts.
            resetReplicationTime()
            return true
        }finally {
            Log.d(TAG, "performImageUpdateWithRetry: message = stopForeground")
        }
    }

    /**
     * Any exception becomes false, so the caller treats it like an ordinary failed copy.
     */
    private suspend fun copyImageToData(sourcePath: String, targetPath: String): Boolean {
        return try {
            // 直接在IO线程中执行文件操作
            FileUtil.copyFile(sourcePath, targetPath)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * This is the public entry point, and it returns at once while a loop is already running.
     */
    fun checkImageUpdate() {
        if (isUpdating) {
            Log.d(TAG, "Image update is already in progress. Skipping duplicate launch.")
            return
        }
        serviceScope.launch(Dispatchers.IO) {
            checkUpdateFiles()
        }
    }

    private suspend fun checkUpdateFiles() {
        isUpdating = true
        Log.d(TAG, "checkUpdateFiles replicationTime:$replicationTime")
        try {
            while (replicationTime > 0) {
                // 文件检查
                val fileExists = checkImageFileExists()
                // A missing source file uses one attempt, and when the budget reaches 0 the loop
                // breaks without a final pause.
                if (!fileExists) {
                    Log.d(TAG, "!checkImageFileExists()")
                    replicationTime--
                    if (replicationTime == 0) {
                        Log.d(TAG, "replicationTime == 0 break")
                        break
                    }
                    delay(DELAY_TIME)
                    continue
                }
                // MD5校验
                if (compareMd5()){
                    Log.d(TAG, "Image is already up to date. No need to copy.")
                    resetReplicationTime()
                    return // 成功退出
                }
                // MD5不同，执行更新
                val updateSuccess = performImageUpdateWithRetry(0)
                if (updateSuccess) {
                    Log.d(TAG, "performImageUpdateWithRetry(0) ========")
                    resetReplicationTime()
                    return // 成功退出
                }
                replicationTime--
                Log.d(TAG, "单次更新失败处理 $replicationTime  -- ========")
                // The pause is skipped after the last attempt because the loop is about to end.
                if (replicationTime > 0) {
                    Log.w(TAG, "Image mirror copy failed. Retries remaining: $replicationTime")
                    delay(DELAY_TIME)
                }
            }
            // 达到最大重试次数
            Log.e(TAG, "checkWpsUpdate: Creating mirror file has repeatedly failed and exceeded the maximum allowed attempts.")
            resetReplicationTime()
        } finally {
            isUpdating = false
            stopSelf()
        }
    }

    private fun checkImageFileExists(): Boolean {
        val assetFile = File(AppConstants.ODM_ETC_ASSETS_PATH, AppConstants.USRIMG)
        return assetFile.exists()
    }

    private fun compareMd5(): Boolean {
        val dataFile = File(AppConstants.DATA_FILE_PATH, AppConstants.USRIMG)
        val assetFile = File(AppConstants.ODM_ETC_ASSETS_PATH, AppConstants.USRIMG)
        val dataFileMd5 = FileUtil.getFileMd5(dataFile)?.trim()
        val assetFileMd5 = FileUtil.getFileMd5(assetFile)?.trim()
        Log.d(TAG, "compareMd5: dataFileMd5 = |$dataFileMd5| ;assetFileMd5 = |$assetFileMd5|  ")
        // A null digest for the data file counts as a mismatch, which makes the caller copy, and
        // both digests are trimmed before they are compared.
        return dataFileMd5 != null && dataFileMd5 == assetFileMd5
    }
}
