/*
 * Runs SFTP work through Manager in blocking mode against SshServerStub, which serves a temporary
 * root folder to one user read from a properties file. manager() builds a Manager with host, port
 * and credentials set directly and server settings ignored. Each test connects, takes a session
 * from startSFTPSession, checks the ClientStatus each call returns and looks at the root folder to
 * confirm the effects. The last test feeds SFTPPacket a reply in two pieces through an overridden
 * receiveData.
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ssh.SshServerStub;

/** Connect, log in and work on remote folders through Manager in blocking mode, as a page does. */
@Timeout(60)
class SftpSessionTest {
    /**
     * Static, so one folder serves the whole class: server root, users file and local files.
     */
    @TempDir
    static Path dir;
    static Path root;
    static SshServerStub server;

    @BeforeAll
    static void startServer() throws Exception {
        root = Files.createDirectories(dir.resolve("root"));
        Path users = Files.writeString(dir.resolve("users.properties"), "alice=secret\n");
        // Port 0 lets the server take a free port, read back with getPort().
        server = SshServerStub.start("127.0.0.1", 0, users, root);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    static Manager manager(String password) {
        Manager m = new Manager();
        // Blocking, so each call returns its finished status directly.
        m.setBlockingMode(true);
        m.setIgnoreServerSettings(true);
        m.setHostname("127.0.0.1");
        m.setPort(server.getPort());
        m.setUsername("alice");
        m.setPassword(password);
        return m;
    }

    static void complete(ClientStatus status) {
        // Status 3 means completed here; the message is shown on failure.
        assertEquals(3, status.m_iStatus, status.m_strMessage);
    }

    @Test
    void wrongPasswordIsRefused() {
        Manager m = manager("wrong");
        assertNotEquals(0, m.connectToServer());
        m.disconnect();
    }

    @Test
    void folderCommands() throws Exception {
        Manager m = manager("secret");
        assertEquals(0, m.connectToServer());
        try {
            int id = m.startSFTPSession();
            assertTrue(id >= 0);

            complete(m.makeDirectory(id, "box"));
            complete(m.changeDirectory(id, "box"));
            assertEquals("/box", m.getCurrentWorkingDirectory(id).m_strResult);
            // Written straight into the server's root; the listing must then show it.
            Files.writeString(root.resolve("box/a.txt"), "hello");
            ClientStatus list = m.listCurrentWorkingDirectory(id);
            assertEquals(3, list.m_iStatus);
            assertTrue(list.m_strResult.contains("a.txt"), list.m_strResult);
            complete(m.renameFile(id, "a.txt", "b.txt"));
            assertTrue(Files.exists(root.resolve("box/b.txt")));
            // "hello" is 5 bytes; a missing file gives -1 below.
            assertEquals(5, m.getRemoteFileSize(id, "b.txt"));
            complete(m.deleteFile(id, "b.txt"));
            complete(m.changeDirectory(id, ".."));
            complete(m.removeDirectory(id, "box"));
            assertFalse(Files.exists(root.resolve("box")));

            // A missing folder gives status 4 with a "No such file" message.
            ClientStatus missing = m.changeDirectory(id, "nowhere");
            assertEquals(4, missing.m_iStatus);
            assertTrue(missing.m_strMessage.startsWith("No such file"), missing.m_strMessage);
            assertEquals(-1, m.getRemoteFileSize(id, "nowhere.txt"));
        } finally {
            m.disconnect();
        }
    }

    @Test
    void localFileStatus() throws Exception {
        Path file = Files.writeString(dir.resolve("local.txt"), "12345678");
        Manager m = manager("secret");
        assertEquals(0, m.connectToServer());
        try {
            int id = m.startSFTPSession();
            // 8 bytes for "12345678", -1 for a missing file.
            assertEquals(8, m.xgetLocalFileSize(id, file.toString()));
            assertEquals(-1, m.xgetLocalFileSize(id, dir.resolve("none.txt").toString()));
        } finally {
            m.disconnect();
        }
    }

    /** A reply cut off part way (the channel paused or closed): no spin, and the rest completes it. */
    @Test
    void partialReplyReturnsAndResumes() {
        Deque<byte[]> arriving = new ArrayDeque<>();
        // The length field 13 counts the bytes after it: type 101, sequence 7 and 8 more; this
        // piece holds only 7 of those 13.
        arriving.add(new byte[] {0, 0, 0, 13, 101, 0, 0, 0, 7, 0, 0});
        Manager m = new Manager() {
            @Override
            public byte[] receiveData(int i) {
                // Once the queue is drained an empty array comes back; acceptSFTPData must then
                // return false rather than loop, and the 10-second preemptive timeout catches a
                // spin.
                return arriving.isEmpty() ? new byte[0] : arriving.poll();
            }
        };
        SFTPPacket packet = new SFTPPacket(m, null, 1);
        packet.m_cExpectedType = 0;
        assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), packet::acceptSFTPData));
        // The remaining 6 bytes complete the 13, so the next call returns true and the header
        // fields can be read.
        arriving.add(new byte[] {0, 0, 0, 0, 0, 0});
        assertTrue(packet.acceptSFTPData());
        assertEquals(101, packet.getPacketType());
        assertEquals(7, packet.getPacketSequence());
    }
}
