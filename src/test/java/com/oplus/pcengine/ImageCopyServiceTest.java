/*
 * Runs ImageCopyService directly under Robolectric against real files at its fixed source and
 * target paths. It checks that a differing source replaces the target, and that the service stops
 * by itself either way. Directories the test creates are stacked and deleted after each test,
 * innermost first.
 */
package com.oplus.pcengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.oplus.pcengine.service.ImageCopyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/** The system image is copied to the app's data when it differs, then the service stops. */
@RunWith(RobolectricTestRunner.class)
public class ImageCopyServiceTest {
    private static final File SOURCE = new File("/odm/etc/assets/usrimg");
    private static final File TARGET = new File("/data/data/com.oplus.pcengine/usrimg");
    private final Deque<File> made = new ArrayDeque<>();

    /**
     * Creates missing ancestors first and records only directories this test made, so cleanup
     * never removes ones that already existed.
     */
    private void makeDirs(File dir) {
        if (!dir.exists()) {
            makeDirs(dir.getParentFile());
            dir.mkdir();
            made.push(dir);
        }
    }

    @After
    public void removeFiles() {
        SOURCE.delete();
        TARGET.delete();
        // push adds to the head and forEach starts there, so the deepest directory goes first and
        // each is empty when deleted.
        made.forEach(File::delete);
    }

    private ImageCopyService runService() {
        ImageCopyService service = Robolectric.buildService(ImageCopyService.class).create().get();
        // The foreground notification must be posted during create, before the copy finishes.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ServiceTestBase.await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void differingImageIsCopiedThenServiceStops() throws Exception {
        makeDirs(SOURCE.getParentFile());
        makeDirs(TARGET.getParentFile());
        Files.write(SOURCE.toPath(), "image v2".getBytes());
        Files.write(TARGET.toPath(), "image v1".getBytes());

        runService();

        assertArrayEquals("image v2".getBytes(), Files.readAllBytes(TARGET.toPath()));
    }

    @Test
    public void missingImageSpendsTheRetryBudgetThenServiceStops() {
        // Only the target's directory exists and the source never appears; the service is still
        // expected to stop once its retries run out, with no target written.
        makeDirs(TARGET.getParentFile());

        runService();

        assertFalse(TARGET.exists());
    }
}
