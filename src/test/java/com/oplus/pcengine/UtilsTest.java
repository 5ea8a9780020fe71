/*
 * Robolectric tests that pin the observable rules of four helpers: the name lookup for window
 * system-command codes, which strings OpenUrlWatcher accepts as URLs, the outcomes of
 * FileUtil.copyFile on failing and unusual paths, and the form of FileUtil.getFileMd5. copyFile is
 * a Kotlin suspend function, so every copy case goes through the blocking copy helper.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;

import com.oplus.pcengine.url.OpenUrlWatcher;
import com.oplus.pcengine.utils.FileUtil;
import com.oplus.pcengine.utils.RDPConstants.RAIL_SYS_CMD;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** System command names, and the rules of the URL filter and the image copy. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * runBlocking with the empty context runs the suspend call to completion on the test thread,
     * passing in its continuation, and returns its Boolean result.
     */
    private static boolean copy(File source, File target) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FileUtil.INSTANCE.copyFile(source.getPath(), target.getPath(), continuation));
    }

    @Test
    public void sysCmdToStringNamesEachCode() {
        assertEquals("SC_SIZE", RAIL_SYS_CMD.sysCmdToString(0xF000));
        assertEquals("SC_MOVE", RAIL_SYS_CMD.sysCmdToString(0xF010));
        assertEquals("SC_MINIMIZE", RAIL_SYS_CMD.sysCmdToString(0xF020));
        assertEquals("SC_MAXIMIZE", RAIL_SYS_CMD.sysCmdToString(0xF030));
        assertEquals("SC_CLOSE", RAIL_SYS_CMD.sysCmdToString(0xF060));
        assertEquals("SC_KEYMENU", RAIL_SYS_CMD.sysCmdToString(0xF100));
        assertEquals("SC_RESTORE", RAIL_SYS_CMD.sysCmdToString(0xF120));
        assertEquals("SC_DEFAULT", RAIL_SYS_CMD.sysCmdToString(0xF160));
        assertEquals("Unknown", RAIL_SYS_CMD.sysCmdToString(0xF800));
    }

    @Test
    public void onlyWebUrlsAndTabletFilesAreUrls() {
        // Web schemes with a host, path, query and fragment are accepted, and so are file URLs
        // under /tablet.
        assertTrue(OpenUrlWatcher.isValidUrl("https://docs.example.org/a/b?q=1&r=2#top"));
        assertTrue(OpenUrlWatcher.isValidUrl("ftp://files.example.com/x.zip"));
        assertTrue(OpenUrlWatcher.isValidUrl("file:///tablet/Documents/a.docx"));
        assertFalse(OpenUrlWatcher.isValidUrl(null));
        assertFalse(OpenUrlWatcher.isValidUrl("www.example.com"));
        assertFalse(OpenUrlWatcher.isValidUrl("https://localhost"));
        assertFalse(OpenUrlWatcher.isValidUrl("https://example.com/a b"));
        assertFalse(OpenUrlWatcher.isValidUrl("file:///sdcard/a.docx"));
    }

    @Test
    public void copyFailuresReturnFalseAndKeepTheTarget() throws Exception {
        File source = folder.newFile("in");
        Files.write(source.toPath(), "data".getBytes());
        File target = folder.newFile("out");
        Files.write(target.toPath(), "old".getBytes());

        // A missing source gives false, and the target still holds "old", so a failed copy must
        // not truncate the target.
        assertFalse(copy(new File(folder.getRoot(), "missing"), target));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(target.toPath()));
        // The target's parent is a regular file, so the target cannot be created and the copy
        // returns false.
        assertFalse(copy(source, new File(folder.newFile("plain"), "out")));
        // "./in" resolves to the source itself: copying a file onto itself returns true and leaves
        // its bytes intact.
        assertTrue(copy(source, new File(folder.getRoot(), "./in")));
        assertArrayEquals("data".getBytes(), Files.readAllBytes(source.toPath()));

        // The folder "made" does not exist yet, so a true result here means copyFile creates
        // missing parent directories.
        File nested = new File(folder.getRoot(), "made/out");
        assertTrue(copy(source, nested));
        assertArrayEquals("data".getBytes(), Files.readAllBytes(nested.toPath()));
    }

    @Test
    public void md5IsLowercaseHexOrNullWhenUnreadable() throws Exception {
        File file = folder.newFile("abc");
        Files.write(file.toPath(), "abc".getBytes());

        // The well-known MD5 of "abc", expected as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.INSTANCE.getFileMd5(file));
        // A file that does not exist and a directory both give null rather than throwing.
        assertNull(FileUtil.INSTANCE.getFileMd5(new File(folder.getRoot(), "missing")));
        assertNull(FileUtil.INSTANCE.getFileMd5(folder.getRoot()));
    }
}
