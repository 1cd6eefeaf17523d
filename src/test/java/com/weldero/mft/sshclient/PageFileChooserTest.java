/*
 * Opens Manager's local file chooser with a page handler attached, picks a file through PageHost
 * and checks that the page hears of the choice and that the chooser reports the file's path and
 * size.
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.page.PageHost;

/** The file chooser dialog (needs a display: run under xvfb-run). */
@Timeout(60)
class PageFileChooserTest {
    @TempDir
    Path dir;

    @Test
    void choiceReachesThePage() throws Exception {
        // Skipped, not failed, when no display is set.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Path a = Files.writeString(dir.resolve("a.txt"), "hello");
        Manager m = new Manager();
        m.init();
        // Reuses the handler from PageStatusRoutesTest, which records "chooser" when
        // fileChooserStatusAvailable is called.
        PageStatusRoutesTest.Handlers page = new PageStatusRoutesTest.Handlers();
        m.setReflectionObject(page);
        LocalFileChooser chooser = m.getLocalFileChooser();
        chooser.setLastOpenLocationPath(a.toString());
        assertTrue(chooser.chooseFile());
        // chooseFile has already returned, so the choice is made here from the test thread.
        PageHost.choose(a.toFile());
        assertEquals("chooser", page.calls.poll(20, TimeUnit.SECONDS));
        assertEquals(1, chooser.getTotalSelectedFiles());
        assertEquals(a.toString(), chooser.getSelectedFilesFullPathName(0));
        // "hello" is 5 bytes.
        assertEquals(5, chooser.getSelectedFilesSize(0));
        m.stop();
    }
}
