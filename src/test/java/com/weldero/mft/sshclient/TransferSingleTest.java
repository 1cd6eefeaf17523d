package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Single putFile/getFile calls through Manager in blocking mode, as a page makes them. */
@Timeout(60)
class TransferSingleTest {
    static StandIns s;
    @TempDir
    Path dir;
    Manager m;
    int id;

    @BeforeAll
    static void start() throws Exception {
        s = StandIns.start();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @BeforeEach
    void connect() {
        m = s.manager();
        assertEquals(0, m.connectToServer());
        id = m.startSFTPSession();
        assertTrue(id >= 0);
    }

    @AfterEach
    void disconnect() {
        m.disconnect();
    }

    static byte[] content(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void putThenGetAndRemoteSize() throws Exception {
        byte[] data = content(1_500_000, 1);
        Path source = Files.write(dir.resolve("one.bin"), data);
        // the file ID names the target
        ClientStatus put = m.putFile(id, source.toString(), "one.bin");
        // Status 3, with the whole length counted as transferred.
        assertEquals(3, put.m_iStatus, put.m_strMessage);
        assertEquals(data.length, put.m_lBytesTransferred);
        assertArrayEquals(data, Files.readAllBytes(s.root.resolve("one.bin")));
        // getRemoteFileSize reads the size back through the same session.
        assertEquals(data.length, m.getRemoteFileSize(id, "one.bin"));

        Path target = dir.resolve("back.bin");
        ClientStatus get = m.getFile(id, "F1", "one.bin", target.toString());
        assertEquals(3, get.m_iStatus, get.m_strMessage);
        assertArrayEquals(data, Files.readAllBytes(target));
        // A finished download leaves no partial file behind.
        assertFalse(Files.exists(dir.resolve("back.bin" + SSHsftp.PARTIAL_SUFFIX)));
    }

    @Test
    void missingRemoteFile() throws Exception {
        Path target = dir.resolve("none.bin");
        ClientStatus get = m.getFile(id, "F2", "missing.bin", target.toString());
        // Status 4 with a message starting "No such file", and no local file is created.
        assertEquals(4, get.m_iStatus);
        assertTrue(get.m_strMessage.startsWith("No such file"), get.m_strMessage);
        assertFalse(Files.exists(target));
    }

    @Test
    void resumeFromPartialFile() throws Exception {
        byte[] data = content(1_000_000, 2);
        Files.write(s.root.resolve("resume.bin"), data);
        Path target = dir.resolve("resume.bin");
        // A partial file holding the first 400,000 of the 1,000,000 bytes makes getFile resume, so
        // 1,000,000 - 400,000 = 600,000 bytes are fetched.
        Files.write(dir.resolve("resume.bin" + SSHsftp.PARTIAL_SUFFIX), Arrays.copyOf(data, 400_000));
        ClientStatus get = m.getFile(id, "F3", "resume.bin", target.toString());
        assertEquals(3, get.m_iStatus, get.m_strMessage);
        assertEquals(600_000, get.m_lResumedsBytesTransferred);
        assertArrayEquals(data, Files.readAllBytes(target));
    }
}
