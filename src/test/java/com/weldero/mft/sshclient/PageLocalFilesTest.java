/*
 * Calls the local file methods of one Manager on files made in a temporary folder and on a path
 * that does not exist, checking sizes, times, path resolution, folder listings and size text.
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local-file calls a page makes on Manager after init. */
class PageLocalFilesTest {
    @TempDir
    Path dir;
    /**
     * Shared by both tests; init runs once for the class.
     */
    static Manager m;

    @BeforeAll
    static void init() {
        m = new Manager();
        m.init();
    }

    @Test
    void filesTheTestMade() throws Exception {
        Path a = Files.writeString(dir.resolve("a.txt"), "hello");
        Path b = Files.writeString(Files.createDirectory(dir.resolve("sub")).resolve("b.txt"), "1234567");
        assertEquals(5, m.getLocalFileSize(a.toString()));
        assertEquals(a.toFile().lastModified(), m.getLocalFileLastModified(a.toString()));
        // A bare name is resolved against the user's home folder, not the working directory; an
        // absolute path comes back unchanged.
        assertEquals(System.getProperty("user.home") + File.separator + "a.txt", m.getLocalFileFullPath("a.txt"));
        assertEquals(a.toString(), m.getLocalFileFullPath(a.toString()));
        String files = m.getFilesInFolder(dir.toString());
        // Entries are separated by "|"; two entries, a.txt and sub/b.txt, show that files in
        // subfolders are listed and the subfolder itself is not.
        assertEquals(2, files.split("\\|").length, files);
        assertTrue(files.contains(a.toString()) && files.contains(b.toString()), files);
        assertEquals("", m.getFilesInFolderDoNotExist(dir.toString()));
        // 1536 bytes is 1.5 KB; with "de" the decimal separator becomes a comma.
        assertEquals("1.5 KB", m.readableFileSize(1536));
        assertEquals("1,5 KB", m.readableFileSize(1536, "de"));
    }

    @Test
    void missingFile() {
        String missing = dir.resolve("missing.txt").toString();
        // A missing file gives -1 for size and time, an empty listing, and is returned as given by
        // getFilesInFolderDoNotExist.
        assertEquals(-1, m.getLocalFileSize(missing));
        assertEquals(-1, m.getLocalFileLastModified(missing));
        assertEquals("", m.getFilesInFolder(missing));
        assertEquals(missing, m.getFilesInFolderDoNotExist(missing));
    }
}
