package com.oplus.pcengine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/** J14: URLs from the container's pipe are opened by the launcher. */
public class OpenUrlTest extends ServiceTestBase {

    @Test
    public void urlLinesFromPipeAreSentToLauncher() throws Exception {
        Path ads = Path.of("/dev/osl/ads");
        Files.write(ads, List.of("https://example.com/doc?id=1", "hello", "file:///tablet/Documents/a.pdf"));
        try {
            register("/sdcard/a.docx");

            callback.await("NotifyOpenUrl(file:///tablet/Documents/a.pdf)");
            assertEquals(List.of("NotifyOpenUrl(https://example.com/doc?id=1)", "NotifyOpenUrl(file:///tablet/Documents/a.pdf)"),
                    callback.calls().stream().filter(call -> call.startsWith("NotifyOpenUrl")).collect(Collectors.toList()));
        } finally {
            destroy();
            Files.delete(ads);
        }
    }
}
