package com.weldero.mft.sshclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.ssh.SshServerStub;
import stubs.web.WebAppStub;

/**
 * Test helper: the SSH/SFTP stand-in and the web application stand-in, started together on free
 * ports of 127.0.0.1 in this JVM (so service tickets pass between them), sharing a new temp users
 * file (USER/PASSWORD, USER2/PASSWORD2) and a new temp root folder.
 *
 *   StandIns s = StandIns.start();   // fields ssh, web, sshPort, webPort, root, usersFile
 *   Manager m = s.manager();         // set up as a page sets it for these stand-ins
 *   s.close();                       // stops both, deletes the temp folder
 *
 * The web application's URL path is URL_PATH (context CONTEXT), its protocol "http:" (with the
 * colon).
 */
public final class StandIns implements AutoCloseable {
    public static final String USER = "alice", PASSWORD = "secret", USER2 = "bob", PASSWORD2 = "secret2";
    public static final String CONTEXT = "mft", URL_PATH = "/mft/MFTWSCS";

    public final SshServerStub ssh;
    public final WebAppStub web;
    public final int sshPort, webPort;
    public final Path root, usersFile;
    private final Path dir;

    private StandIns(Path dir) throws IOException {
        this.dir = dir;
        root = Files.createDirectories(dir.resolve("root"));
        usersFile = Files.writeString(dir.resolve("users.properties"),
                USER + "=" + PASSWORD + "\n" + USER2 + "=" + PASSWORD2 + "\n");
        ssh = SshServerStub.start("127.0.0.1", 0, usersFile, root);
        sshPort = ssh.getPort();
        web = WebAppStub.start("127.0.0.1", 0, CONTEXT, usersFile, "127.0.0.1", sshPort, root);
        webPort = web.getPort();
    }

    public static StandIns start() throws IOException {
        return new StandIns(Files.createTempDirectory("standins"));
    }

    /**
     * A new Manager in blocking mode with the web application's host, port, protocol and URL path,
     * the SSH host and port, USER and PASSWORD, server settings ignored. The process-wide user token
     * is cleared, as in a new browser.
     */
    public Manager manager() {
        UserTokenContainer.getInstance().setToken(null);
        Manager m = new Manager();
        m.setBlockingMode(true);
        m.setIgnoreServerSettings(true);
        m.setHTTPHostname("127.0.0.1");
        m.setHTTPPort(webPort);
        m.setProtocol("http:");
        m.setURLPathName(URL_PATH);
        m.setHostname("127.0.0.1");
        m.setPort(sshPort);
        m.setUsername(USER);
        m.setPassword(PASSWORD);
        return m;
    }

    @Override
    public void close() throws IOException {
        web.close();
        ssh.close();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
