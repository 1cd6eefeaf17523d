/*
 * Runs SimpleGrep.main end to end on files in a temporary folder, checking that only lines
 * containing the search string reach the output and that a missing input file leaves no output
 * file.
 */
package com.weldero.mft.SimpleGrep;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SimpleGrep's main on small files (its argument errors end in System.exit and are not run here). */
class SimpleGrepTest {
    /**
     * A fresh empty folder per test, so the missing-input check cannot see an out.txt left by the
     * other test.
     */
    @TempDir
    Path dir;

    @Test
    void copiesMatchingLines() throws Exception {
        // Mixed line ends and a capitalised "Alpha four": the expected list shows the match is
        // case-sensitive.
        Path in = Files.writeString(dir.resolve("in.txt"), "alpha one\nbeta two\nalpha three\r\nAlpha four\n");
        Path out = dir.resolve("out.txt");
        SimpleGrep.main(new String[] {"-in", in.toString(), "-out", out.toString(), "-s", "alpha"});
        assertEquals(List.of("alpha one", "alpha three"), Files.readAllLines(out));
    }

    @Test
    void missingInputLeavesNoOutput() {
        Path out = dir.resolve("out.txt");
        SimpleGrep.main(new String[] {"-in", dir.resolve("none.txt").toString(), "-out", out.toString(), "-s", "a"});
        assertFalse(Files.exists(out));
    }
}
