/*
 * Copies one file to another path on the IO dispatcher and computes hex MD5 digests of files.
 * copyFile checks the source and destination, replaces any existing destination, and streams in 64
 * KB chunks with periodic cancellation checks. On any caught failure it deletes the partial
 * destination through cleanupPartialFile, and its finally block closes both streams. getFileMd5
 * opens the file and passes the stream to calculateMd5, which feeds a MessageDigest and turns the
 * result into lowercase hex via bytesToHex. The object keeps no mutable state between calls, and
 * failures come back as false or null plus log lines rather than exceptions.
 */
package com.oplus.pcengine.utils

import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * File utility class, providing file operation related functions
 */
object FileUtil {
    /**
     * Log tag, resolving to the object's simple class name, FileUtil.
     */
    private val TAG: String = FileUtil::class.java.simpleName

    /**
     * Algorithm name passed to MessageDigest.getInstance in calculateMd5.
     */
    private const val MD5 = "MD5"

    /**
     * Copy file from source path to destination path
     * @param sourcePath source file path
     * @param destPath destination file path
     * @return whether copy success
     */
    suspend fun copyFile(sourcePath: String?, destPath: String?): Boolean =
        withContext(Dispatchers.IO) {
            // The streams are declared outside the try so the finally block can close whatever was
            // opened, including when only the input stream succeeded.
            var inputStream: FileInputStream? = null
            var outputStream: FileOutputStream? = null
            // Stays null until the destination is about to be replaced, so a failure before that
            // point never deletes a file the copy did not touch.
            var destFile: File? = null

            try {
                // A null path makes the File constructor throw NullPointerException, which the
                // generic Exception handler turns into false.
                val sourceFile = File(sourcePath)
                val normalizedDestFile = File(destPath)
                // The source is checked first, so a missing source leaves an existing destination
                // as it was.
                if (!sourceFile.exists()) {
                    Log.e(TAG, "Source file not exists: $sourcePath")
                    return@withContext false
                }

                // A file copied onto itself is already in place; deleting it would lose the source.
                if (sourceFile.canonicalFile == normalizedDestFile.canonicalFile) {
                    Log.d(TAG, "Source and destination are the same file: $destPath")
                    return@withContext true
                }

                destFile = normalizedDestFile // 保存引用用于异常处理

                // 检查是否需要删除目标文件
                if (normalizedDestFile.exists()) {
                    if (!normalizedDestFile.delete()) {
                        Log.e(TAG, "Failed to delete existing destination file: $destPath")
                        return@withContext false
                    }
                    Log.d(TAG, "Deleted existing destination file: $destPath")
                }

                // 检查协程是否已取消
                ensureActive()

                // 确保目标目录存在
                normalizedDestFile.parentFile?.mkdirs()

                // 检查父目录是否创建成功
                if (normalizedDestFile.parentFile == null || !normalizedDestFile.parentFile!!.exists()) {
                    Log.e(TAG, "Failed to create parent directory: ${normalizedDestFile.parentFile}")
                    return@withContext false
                }

                // 检查父目录是否可写
                if (!normalizedDestFile.parentFile!!.canWrite()) {
                    Log.e(TAG, "Parent directory not writable: ${normalizedDestFile.parentFile}")
                    return@withContext false
                }

                inputStream = FileInputStream(sourceFile)
                outputStream = FileOutputStream(normalizedDestFile)

                val buffer = ByteArray(65536) // 64KB缓冲区
                var bytesRead: Int
                // Counts loop passes, not bytes: with full 64 KB reads, the cancellation check
                // below runs once per 100 chunks, about 6.4 MB.
                var totalBytesRead = 0

                // read returns -1 at end of file, so an empty source yields an empty destination
                // and a true result.
                while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead++
                    if (totalBytesRead % 100 == 0) { // 每100次循环检查一次取消状态，而不是每次都检查
                        ensureActive()
                    }
                }
                outputStream.flush()

                Log.d(TAG, "File copied successfully")
                return@withContext true
            } catch (e: CancellationException) {
                // 协程被取消时的特殊处理
                Log.w(TAG, "File copy was cancelled: ${e.message}")
                // Deleting the destination here means a stopped copy leaves no truncated file
                // behind.
                cleanupPartialFile(destFile, "cancellation")
                return@withContext false
            } catch (e: InterruptedIOException) {
                // IO操作被中断
                Log.w(TAG, "File copy was interrupted: ${e.message}")
                cleanupPartialFile(destFile, "interruption")
                return@withContext false
            } catch (e: IOException) {
                // 检查是否是应用退出导致的IO异常
                if (isProcessTerminatingException(e)) {
                    Log.w(TAG, "File copy interrupted due to process termination")
                } else {
                    Log.e(TAG, "IO error during file copy: ${e.message}", e)
                }
                cleanupPartialFile(destFile, "io_error")
                return@withContext false
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error during file copy: ${e.message}", e)
                cleanupPartialFile(destFile, "unexpected_error")
                return@withContext false
            } finally {
                closeStreamSafely(inputStream, "input")
                closeStreamSafely(outputStream, "output")
            }
        }

    /**
     * 安全清理部分复制的文件
     */
    private fun cleanupPartialFile(destFile: File?, reason: String) {
        // Acts only once copyFile has chosen the destination; delete failures and exceptions are
        // logged, never thrown, so the caller's false result stands.
        if (destFile != null && destFile.exists()) {
            try {
                if (destFile.delete()) {
                    Log.d(TAG, "Partial file cleaned up due to $reason: ${destFile.absolutePath}")
                } else {
                    Log.w(TAG, "Failed to delete partial file: ${destFile.absolutePath}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cleaning up partial file: ${e.message}", e)
            }
        } else{
            Log.d(TAG, "Error cleaning up partial file: destFile == null || !destFile.exists()")
        }
    }

    /**
     * 安全关闭流，记录错误但不抛出异常
     */
    private fun closeStreamSafely(stream: Closeable?, streamType: String) {
        try {
            // A close failure is only logged, so it cannot replace the result copyFile has already
            // produced.
            stream?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing $streamType stream: ${e.message}")
        }
    }

    /**
     * 检查是否是进程终止导致的异常
     */
    private fun isProcessTerminatingException(e: IOException): Boolean {
        // A null message becomes empty, so only the InterruptedIOException type check can match;
        // the substring checks ignore case, so "Broken pipe" matches.
        val message = e.message ?: ""
        return message.contains("broken pipe", ignoreCase = true) ||
                message.contains("connection reset", ignoreCase = true) ||
                message.contains("stream closed", ignoreCase = true) ||
                e is InterruptedIOException
    }

    /**
     * 获取文件的MD5值
     * @param file 文件对象
     * @return 文件的MD5值，如果计算失败则返回null
     */
    fun getFileMd5(file: File): String? {
        Log.d(TAG, "getFileMd5")
        // A missing file returns null without opening a stream; open and read failures also give
        // null, so the caller cannot tell these cases apart.
        if (!file.exists()) {
            return null
        }
        return try {
            // use closes the stream after calculateMd5 returns, even if it throws.
            FileInputStream(file).use { inputStream ->
                calculateMd5(inputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception = " + e.message)
            null
        }
    }

    /**
     * 计算输入流的MD5值
     */
    private fun calculateMd5(inputStream: InputStream): String? {
        Log.d(TAG, "calculateMd5")
        try {
            val digest = MessageDigest.getInstance(MD5)
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // Each pass feeds only the bytesRead bytes actually filled, so a short final read does
            // not hash leftover buffer contents.
            while ((inputStream.read(buffer).also { bytesRead = it }) != -1) {
                digest.update(buffer, 0, bytesRead)
            }
            // For MD5, digest() returns 16 bytes and resets the digest.
            val md5Bytes: ByteArray = digest.digest()
            return bytesToHex(md5Bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception = " + e.message)
        }
        return null
    }

    /**
     * Convert byte array to hex string
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val result = StringBuilder()
        for (b in bytes) {
            // %02x formats negative bytes as unsigned, so -1 gives ff and 10 gives 0a; the 16-byte
            // MD5 therefore becomes 32 lowercase hex characters.
            result.append(String.format("%02x", b))
        }
        return result.toString()
    }
}
