/*
 * Puts plain text or JPEG image bytes on the system clipboard through one lazily built shared
 * instance that holds the ClipboardManager. For an image, writeImageToClipboard first deletes
 * earlier files in Downloads/clipboard_images, keeping the .nomedia marker. It then inserts a
 * MediaStore image row under that relative path, writes the bytes through the returned content
 * Uri, ensures the marker exists, grants a fixed package access, and wraps the Uri in a ClipData.
 * Failures are logged and never reach the caller.
 */
package com.oplus.pcengine.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ClipboardWatcherManager {

    private static final String FILE_DIR_NAME = "clipboard_images";
    private static final String NOMEDIA_FILE_NAME = ".nomedia";
    private static final String IMAGE_TYPE_JPG = "image/jpg";
    private static final String LABEL_IMAGE = "image";
    private static final String LABEL_TEXT = "clipboard";
    private static final String PREFIX = "clip_img_";
    private static final String PROVIDE_FORMAT = ".fileprovider";
    private static final String SUFFIX = ".";
    private static final String TAG = "ClipboardWatcher";
    /**
     * volatile makes the double-checked locking in getInstance work, so no thread can see a
     * reference to a partly constructed object.
     */
    private static volatile ClipboardWatcherManager instance;
    private final ClipboardManager clipboardManager;

    private ClipboardWatcherManager(Context context) {
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // 静态工厂方法
    public static ClipboardWatcherManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ClipboardWatcherManager.class) {
                if (instance == null) {
                    // Only the first caller's context is used, reduced to the application context;
                    // arguments passed on later calls are ignored.
                    instance = new ClipboardWatcherManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }



    public void writeTextToClipboard(String text) {
        try {
            ClipData clip = ClipData.newPlainText(LABEL_TEXT, text);
            // Replaces whatever primary clip is current; any exception is only logged, so a caller
            // cannot tell whether the write happened.
            clipboardManager.setPrimaryClip(clip);
        } catch (Exception e) {
            Log.d(TAG,"writeTextToClipboard: e "+e.getMessage());
        }

    }

    public void writeImageToClipboard(Context context, byte[] imageData) {
        try {
            Log.d(TAG, "writeImageToClipboard: start");

            // 清理旧的剪贴板图片
            cleanupOldClipboardFiles(context);

            // 创建新图片到媒体库
            Uri imageUri = createImageInMediaStore(context, imageData);

            // 创建ClipData，label为"image"
            ClipData clip = ClipData.newUri(context.getContentResolver(), LABEL_IMAGE, imageUri);

            clipboardManager.setPrimaryClip(clip);
        } catch (Exception e) {
            Log.e(TAG, "writeImageToClipboard: error", e);
        }
    }

    private Uri createImageInMediaStore(Context context, byte[] imageData) throws IOException {
        ContentValues values = new ContentValues();
        // The name is built from the current time in milliseconds, e.g. 12345 gives
        // clip_img_12345.jpg.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, PREFIX + System.currentTimeMillis() + SUFFIX + "jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, IMAGE_TYPE_JPG);
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/" + FILE_DIR_NAME);

        // insert yields null when the row cannot be created; then nothing is written, no marker or
        // grant is made, and null is returned.
        Uri uri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            // try-with-resources closes the stream even if the write throws, and the IOException
            // propagates to writeImageToClipboard's catch.
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                out.write(imageData);
            }

            // 创建 .nomedia 文件来阻止图库扫描
            createNoMediaFile();

            // 授予 com.tencent.mm 读写 Uri 的权限
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return uri;
    }

    private void createNoMediaFile() {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File clipboardDir = new File(downloadsDir, FILE_DIR_NAME);

            // mkdirs creates the whole missing path, Downloads included.
            if (!clipboardDir.exists()) {
                clipboardDir.mkdirs();
            }

            File nomediaFile = new File(clipboardDir, NOMEDIA_FILE_NAME);
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to create .nomedia file", e);
        }
    }

    private void cleanupOldClipboardFiles(Context context) {
        try {
            // 清理Downloads/clipboard_images目录中的文件
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File clipboardDir = new File(downloadsDir, FILE_DIR_NAME);

            // Only direct children are visited; listFiles returns null on an I/O error, which the
            // next check covers.
            if (clipboardDir.exists() && clipboardDir.isDirectory()) {
                File[] files = clipboardDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // 跳过.nomedia文件
                        if (!file.getName().equals(NOMEDIA_FILE_NAME)) {
                            file.delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to cleanup old clipboard files", e);
        }
    }

}
