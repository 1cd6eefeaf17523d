/*
 * Drives the SFTP command line against an in-process SSH server stub, started once for the class
 * with a single user and a temporary root folder. Each test calls run, which puts the login
 * options before an operation, captures what is printed to System.out and returns the exit code.
 * Tests then check that code (0, 1 or 2), the printed text, and the files left in the root or
 * local folder. The root is shared, so files made by one test stay there for later ones.
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ssh.SshServerStub;

/** Manager.main's path: runCommandLine on an SSHsftp built with a new Manager, as main builds it. */
@Timeout(60)
class CommandLineTest {
    /**
     * Static so the BeforeAll method can use it; one folder serves every test in the class.
     */
    @TempDir
    static Path dir;
    static Path root;
    static SshServerStub server;

    @BeforeAll
    static void startServer() throws Exception {
        root = Files.createDirectories(dir.resolve("root"));
        Path users = Files.writeString(dir.resolve("users.properties"), "alice=secret\n");
        // Port 0 lets the stub choose a free port, which run reads back through getPort.
        server = SshServerStub.start("127.0.0.1", 0, users, root);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /** Runs the command line and returns its exit code; the output goes to out. */
    static int run(StringBuilder out, String password, String... operation) {
        String[] login = {"-host", "127.0.0.1", "-port", String.valueOf(server.getPort()), "-user", "alice", "-password", password};
        // Login options come first, then the operation: with "mkdir", "box" the 10 entries end in
        // mkdir at index 8 and box at index 9.
        String[] args = new String[login.length + operation.length];
        System.arraycopy(login, 0, args, 0, login.length);
        System.arraycopy(operation, 0, args, login.length, operation.length);
        Manager manager = new Manager();
        manager.setPrintToCommandLine(true);
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush stream, so everything printed is in the buffer by the time finally appends it.
        System.setOut(new PrintStream(buffer, true));
        try {
            return new SSHsftp(manager).runCommandLine(args);
        } finally {
            System.setOut(saved);
            out.append(buffer);
        }
    }

    @Test
    void folderOperation() {
        StringBuilder out = new StringBuilder();
        assertEquals(0, run(out, "secret", "mkdir", "box"), out.toString());
        assertTrue(Files.isDirectory(root.resolve("box")));
        // Cleared so the next contains check sees only the cd run's output.
        out.setLength(0);
        assertEquals(0, run(out, "secret", "cd", "box"), out.toString());
        assertTrue(out.toString().contains("/box\n"), out.toString());
        out.setLength(0);
        assertEquals(1, run(out, "secret", "rmdir", "nowhere"));
        assertTrue(out.toString().contains("ERROR: rmdir failed: "), out.toString());
    }

    @Test
    void putAndGet() throws Exception {
        // 19 bytes repeated 1000 times, 19,000 bytes in all, sent up and then fetched back
        // unchanged.
        Path local = Files.writeString(dir.resolve("up.txt"), "some bytes to send\n".repeat(1000));
        StringBuilder out = new StringBuilder();
        assertEquals(0, run(out, "secret", "put", local.toString(), "sent.txt"), out.toString());
        assertEquals(Files.readString(local), Files.readString(root.resolve("sent.txt")));
        Path back = dir.resolve("back.txt");
        assertEquals(0, run(out, "secret", "get", "sent.txt", back.toString()), out.toString());
        assertEquals(Files.readString(local), Files.readString(back));
    }

    @Test
    void badArgumentPrintsUsage() {
        StringBuilder out = new StringBuilder();
        assertEquals(2, run(out, "secret", "rename", "only-one"));
        assertTrue(out.toString().contains("usage:"), out.toString());
    }

    @Test
    void failedLogin() {
        StringBuilder out = new StringBuilder();
        assertEquals(1, run(out, "wrong", "pwd"));
        assertTrue(out.toString().contains("ConnectionFailedAuthFailed"), out.toString());
    }
}
