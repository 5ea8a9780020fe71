/*
 * Drives the clipboard path in both directions through the service. Client clips go in through
 * binder.sendClipboardData and are checked as recorded engine calls. Remote clips go in through
 * impl.OnRemoteClipboardChanged and are checked on the system ClipboardManager. Image clips are
 * written through a test content provider, registered under the MediaStore authority, that records
 * each insert and backs every URI with one temporary file.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Clipboard out, clipboard in. */
public class ClipboardTest extends ServiceTestBase {

    /**
     * Keeps only the recorded calls that start with sendClipboardData(, so other calls made by
     * register or by the service do not upset the list comparisons.
     */
    private static List<String> sentClips() {
        return rdpCalls().stream().filter(call -> call.startsWith("sendClipboardData(")).collect(Collectors.toList());
    }

    @Test
    public void uriClipKeepsListedMediaDeletesTheRestAndSendsTabletPaths() throws Exception {
        register("/sdcard/a.docx");
        // mkdir returns false when /sdcard already exists. The flag therefore records whether this
        // test created it, and the finally block removes it only in that case.
        boolean madeSdcard = new File("/sdcard").mkdir();
        File media = new File("/sdcard/media");
        media.mkdir();
        File kept = new File(media, "a.png");
        File other = new File(media, "b.png");
        try {
            Files.write(kept.toPath(), new byte[]{1});
            Files.write(other.toPath(), new byte[]{2});

            binder.sendClipboardData("/sdcard/media/a.png\n/sdcard/media/c.jpg", "uri");

            assertEquals(List.of(rdp("sendClipboardData", "uri", "file://tablet/media/a.png\nfile://tablet/media/c.jpg")), sentClips());
            // This polls rather than asserting at once, because the deletion of the unlisted b.png
            // is not assumed to be finished when the call returns.
            await(() -> !other.exists());
            assertTrue(kept.exists());
        } finally {
            kept.delete();
            other.delete();
            media.delete();
            if (madeSdcard) {
                new File("/sdcard").delete();
            }
        }
    }

    @Test
    public void emptyAndRepeatedClipsAreNotSent() throws Exception {
        register("/sdcard/a.docx");

        // Five sends produce three messages. The empty clip and the immediate repeat of one are
        // dropped, but one after two goes out again, since only consecutive repeats are dropped.
        binder.sendClipboardData("", "text");
        binder.sendClipboardData("one", "text");
        binder.sendClipboardData("one", "text");
        binder.sendClipboardData("two", "text");
        binder.sendClipboardData("one", "text");

        assertEquals(List.of(rdp("sendClipboardData", "text", "one"), rdp("sendClipboardData", "text", "two"),
                rdp("sendClipboardData", "text", "one")), sentClips());
    }

    @Test
    public void remoteTextGoesToClipboardAndIsNotEchoed() throws Exception {
        register("/sdcard/a.docx");

        impl.OnRemoteClipboardChanged("from the desktop", null);
        // The remote text has just been placed on the clipboard, so sending the same text back
        // must produce no engine call.
        binder.sendClipboardData("from the desktop", "text");

        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("from the desktop", clip.getItemAt(0).getText().toString());
        assertTrue(sentClips().isEmpty());
    }

    @Test
    public void remoteImageIsSavedThroughMediaStoreAndClippedAsUri() throws Exception {
        // The file must be set before the service writes, because openFile opens whatever this
        // field holds.
        MediaProvider.file = File.createTempFile("clip", ".jpg");
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clipboard_images");
        dir.mkdirs();
        File old = new File(dir, "clip_img_1.jpg");
        File noMedia = new File(dir, ".nomedia");
        // Seeds an older clip image and a .nomedia file. The assertions show the old image is
        // removed while .nomedia is kept.
        Files.write(old.toPath(), new byte[]{1});
        Files.write(noMedia.toPath(), new byte[0]);
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};

        impl.OnRemoteClipboardChanged(null, jpeg);

        // Checks the values of the latest insert, so inserts left over from earlier tests in the
        // shared list do not matter.
        ContentValues values = MediaProvider.inserted.get(MediaProvider.inserted.size() - 1);
        assertEquals("Download/clipboard_images", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("clip_img_\\d+\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(MediaProvider.file.toPath()));
        assertFalse(old.exists());
        assertTrue(noMedia.exists());
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("image", clip.getDescription().getLabel().toString());
        // The expected id is the list size, because insert appends and then returns that size; for
        // example, the first insert ever gets id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaProvider.inserted.size()),
                clip.getItemAt(0).getUri());
        MediaProvider.file.delete();
    }

    /** The media provider that the device has and Robolectric lacks: inserts go to one file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance created by Robolectric recorded.
         * Each insert appends, which makes the returned ids 1, 2, 3 and so on.
         */
        static final List<ContentValues> inserted = new ArrayList<>();
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file in the requested mode, so whatever the service writes
            // for an insert ends up in file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries return no cursor, and update and delete below report zero rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
