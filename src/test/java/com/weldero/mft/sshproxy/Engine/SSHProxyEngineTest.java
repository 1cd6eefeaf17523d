package com.weldero.mft.sshproxy.Engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.weldero.mft.aftsocket.MPHMessage;
import com.weldero.mft.aftsocket.MPHRange;
import com.weldero.mft.aftsocket.MPHRangesList;
import com.weldero.mft.aftsocket.MPHServiceRoad;
import com.weldero.mft.sshclient.ClientStatus;
import com.weldero.mft.sshclient.Manager;

import stubs.ssh.SshServerStub;

/**
 * The accelerated transport as its users run it: SSHProxyEngine programs in their own JVMs (the
 * server-mode engine in front of the SSH stand-in, a client-mode engine in front of it), the
 * applet in UDP mode, landlord credentials, and -stop. The engines' stop command always uses
 * localhost:9999, so the server-mode engine (started first) owns it and the last test stops it;
 * the other engines cannot bind it and are ended by the test.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SSHProxyEngineTest {
    /**
     * The users file maps TICKET to CREDENTIALS, and landlordCredentials expects those four
     * comma-separated fields back in this order.
     */
    static final String TICKET = "T-1", CREDENTIALS = "resource-1,key-1,admin-1,ticket-1";
    @TempDir
    static Path dir;
    static Path root, certificate;
    static SshServerStub ssh;
    static Process serverEngine;
    static int serverEnginePort;
    /**
     * Every process made by engine(), killed in stop() whatever state the tests left it in.
     */
    static final List<Process> engines = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        root = Files.createDirectories(dir.resolve("root"));
        certificate = dir.resolve("landlord.p12");
        // Makes an RSA key pair with a two-day certificate in a PKCS12 store, password "secret",
        // used as the landlord certificate.
        keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "landlord", "-dname", "CN=landlord",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", certificate.toString(),
                "-storepass", "secret", "-keypass", "secret");
        Path pem = dir.resolve("landlord.pem");
        // The certificate alone, in PEM form, is what the users file lists as trusted.
        keytool("-exportcert", "-rfc", "-alias", "landlord", "-keystore", certificate.toString(),
                "-storepass", "secret", "-file", pem.toString());
        Path users = Files.writeString(dir.resolve("users.properties"), "alice=secret\n"
                + "server.trusted_certificates=" + pem + "\n"
                + "server.landlord_credentials." + TICKET + "=" + CREDENTIALS + "\n");
        ssh = SshServerStub.start("127.0.0.1", 0, users, root);
        // Picked here because the engine needs its local address on the command line.
        serverEnginePort = freePort();
        // traced: its trace writer must not keep the JVM running after -stop
        Path traced = Files.writeString(dir.resolve("traced.props"), "TraceFile=" + dir.resolve("server.trace") + "\nTraceLevel=128\n");
        // Trace file and level come from the config file; stopEndsTheEngineAndItsJvm later checks
        // the trace for the engine's entries.
        serverEngine = engine("server", "-start", "-local=127.0.0.1:" + serverEnginePort,
                "-remote=127.0.0.1:" + ssh.getPort(), "-cfg_file=" + traced);
    }

    @AfterAll
    static void stop() {
        // This also covers the server engine, normally exited by then, and the -stop command's
        // process.
        engines.forEach(Process::destroyForcibly);
        ssh.close();
    }

    @Test
    @Order(1)
    void terminalAndTransferThroughClientEngine() throws Exception {
        int port = freePort();
        Path cfg = Files.writeString(dir.resolve("client.props"), "Mode=client\nLocalAddress=127.0.0.1\n"
                + "LocalPort=" + port + "\nRemoteAddress=127.0.0.1\nRemotePort=" + serverEnginePort + "\n");
        Process clientEngine = engine("client", "-start", "-cfg_file=" + cfg);
        try {
            Manager m = manager(port);
            assertEquals(0, m.connectToServer());
            try {
                terminal(m);
                roundTrip(m, 2_000_000);
            } finally {
                close(m);
            }
            // The engine's output file shows which mode it started in.
            assertTrue(output("client").contains("Running as Client"));
        } finally {
            clientEngine.destroyForcibly();
        }
    }

    @Test
    @Order(2)
    void passThroughEngine() throws Exception {
        int port = freePort();
        // -pass with direct -local and -remote and no config file; only a terminal session is
        // tried through it.
        Process passEngine = engine("pass", "-start", "-pass", "-local=127.0.0.1:" + port,
                "-remote=127.0.0.1:" + ssh.getPort());
        try {
            Manager m = manager(port);
            assertEquals(0, m.connectToServer());
            try {
                terminal(m);
            } finally {
                close(m);
            }
            assertTrue(output("pass").contains("Running in Pass-Through mode"));
        } finally {
            passEngine.destroyForcibly();
        }
    }

    /** UDP mode as a page sets it: AFT straight to the server-mode engine. */
    @Test
    @Order(3)
    void appletInUdpMode() throws Exception {
        Manager m = manager(serverEnginePort);
        m.setUseUDP(true);
        // The Manager connects straight to the server-mode engine, with no client engine between.
        m.setAFTMode(true);
        assertEquals(0, m.connectToServer());
        try {
            terminal(m);
            roundTrip(m, 1_000_000);
        } finally {
            close(m);
        }
    }

    /** Hybrid mode off and threshold 0 on the client; the engine takes the threshold in the handshake. */
    @Test
    @Order(4)
    void udpDataPathWithHybridOff() throws Exception {
        Manager m = manager(serverEnginePort);
        m.setAFTMode(true);
        m.setStormHybridMode(false);
        m.setStormThresholdLatencyForTCP(0);
        // Only server output written after this point is searched below, so lines from earlier
        // tests cannot satisfy the check.
        String before = output("server");
        assertEquals(0, m.connectToServer());
        try {
            roundTrip(m, 1_500_000);
            // After a transfer the Manager still reports the hybrid setting as 0.
            assertEquals(0, m.getStormHybridMode());
        } finally {
            close(m);
        }
        assertTrue(output("server").substring(before.length()).contains("MPH ON!(PerfectStorm)"));
    }

    @Test
    @Order(5)
    void landlordCredentials() throws Exception {
        // A Manager with no host or login of its own: getLandlordCredentials is given the engine
        // address, certificate store, password and ticket directly.
        Manager m = new Manager();
        m.setBlockingMode(true);
        m.setIgnoreServerSettings(true);
        ClientStatus known = m.getLandlordCredentials("127.0.0.1", serverEnginePort, certificate.toString(), "secret", TICKET);
        // Each lookup uses its own Manager, closed right after.
        close(m);
        assertEquals(CREDENTIALS, String.join(",", known.m_strResourceID, known.m_strResourceKey,
                known.m_strOtdsAdminID, known.m_strTicket));

        m = new Manager();
        m.setBlockingMode(true);
        m.setIgnoreServerSettings(true);
        ClientStatus unknown = m.getLandlordCredentials("127.0.0.1", serverEnginePort, certificate.toString(), "secret", "T-unknown");
        close(m);
        // An unknown ticket gives -9999 and an empty resource id.
        assertEquals(-9999, unknown.m_iStatus);
        assertEquals("", unknown.m_strResourceID);
    }

    /** UDP mode pointed at the SSH server itself: its banner is no AFT identification line. */
    @Test
    @Order(6)
    void aftHandshakeAgainstPeerWithoutAft() {
        Manager m = manager(ssh.getPort());
        m.setAFTMode(true);
        long start = System.nanoTime();
        // 1002 is expected, and in under 9 seconds, so the client rejects the banner rather than
        // waiting out the identification timeout.
        assertEquals(1002, m.connectToServer());
        assertTrue(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) < 9, "waited for the identification timeout");
        close(m);
    }

    @Test
    @Order(7)
    void stopEndsTheEngineAndItsJvm() throws Exception {
        // -stop reaches the server engine through the stop port it holds.
        Process stop = engine("stop", "-stop");
        assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
        assertTrue(output("stop").contains("Engine stopped."));
        // Both the stop command and the engine's own JVM must end; the engine exits with 0 and
        // logs the closed socket, and the trace file shows the trace writer ran.
        assertTrue(serverEngine.waitFor(30, TimeUnit.SECONDS), () -> "the engine's JVM is still running: " + tail("server"));
        assertEquals(0, serverEngine.exitValue());
        assertTrue(output("server").contains("Listening socket closed"));
        assertTrue(Files.readString(dir.resolve("server.trace")).contains("ProxyEngine"));
    }

    /** A command connection that fails (here reset, once the stop port is free) stops the engine as one that closes does. */
    @Test
    @Order(9)
    void failedCommandConnectionStopsTheEngine() throws Exception {
        // The server engine stopped at order 7, so stop port 9999 is free and this engine can take
        // it.
        Process engine = engine("reset", "-start", "-pass", "-local=127.0.0.1:" + freePort(),
                "-remote=127.0.0.1:" + ssh.getPort());
        try (java.net.Socket command = new java.net.Socket("localhost", 9999)) {
            // Linger on with a 0 timeout makes close reset the connection instead of closing it
            // normally.
            command.setSoLinger(true, 0);
        }
        assertTrue(engine.waitFor(30, TimeUnit.SECONDS), () -> "the engine is still running: " + tail("reset"));
    }

    /** The transport's drivers: message merging, and the control-channel reader at every buffer size. */
    @Test
    @Order(8)
    void driverPrograms() throws Exception {
        // Runs in this JVM; its output is not checked, only that it returns without throwing.
        MPHMessage.main(new String[0]);
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured for the checks below, and System.out is restored even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            MPHServiceRoad.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertTrue(buffer.toString().contains("Buffer Size : 1\n"), buffer.toString());
        assertFalse(buffer.toString().contains("Test failed."), buffer.toString());
    }

    /** The transport's range lists: a range that touches or spans the ranges after it is merged with them. */
    @Test
    @Order(9)
    void rangesMerge() {
        // Ranges [0,0], [20,22], [30,32], then [25,30], which touches [30,32], so the two merge
        // into [25,32]; three ranges remain, and 27 falls in the one at index 2.
        MPHRangesList list = ranges(0, 0, 20, 22, 30, 32, 25, 30);
        assertEquals(3, list.size());
        assertEquals(2, list.findExact(27));
        // [5,12] spans [6,7] and [9,10] and starts right after [1,4], so all four merge into one
        // range.
        assertEquals(1, ranges(1, 4, 6, 7, 9, 10, 5, 12).size());
    }

    static MPHRangesList ranges(long... bounds) {
        MPHRangesList list = new MPHRangesList();
        // Each pair of values is one range, start then end, added in the given order so that the
        // later ranges trigger the merging.
        for (int i = 0; i < bounds.length; i += 2) {
            MPHRange range = new MPHRange(bounds[i]);
            range.setEnd(bounds[i + 1]);
            list.add(range);
        }
        return list;
    }

    // ---- helpers

    static Manager manager(int port) {
        // No web application here: server settings are ignored and the SSH login is given
        // directly.
        Manager m = new Manager();
        m.setBlockingMode(true);
        m.setIgnoreServerSettings(true);
        m.setHostname("127.0.0.1");
        m.setPort(port);
        m.setUsername("alice");
        m.setPassword("secret");
        return m;
    }

    static void close(Manager m) {
        // Used for every Manager these tests create, including after a failed connect or a
        // credentials lookup.
        m.disconnect();
        m.shutDown();
    }

    static void terminal(Manager m) throws Exception {
        int channel = m.startTelnetSession();
        assertTrue(channel > 0);
        // The shell computes 6*7, so hello-42 appears only in the command's output, not in the
        // echo of the typed line.
        m.sendData(channel, "echo hello-$((6*7))\n".getBytes());
        StringBuilder text = new StringBuilder();
        // Appends received chunks until the marker shows; the class timeout ends the test if it
        // never does.
        while (!text.toString().contains("hello-42"))
            text.append(new String(m.receiveData(channel)));
        m.closeSession(channel);
    }

    static void roundTrip(Manager m, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so each size has fixed content; the file names and the file id
        // contain the size too, so the two round trips in different tests do not collide.
        new Random(size).nextBytes(data);
        Path source = Files.write(dir.resolve("source-" + size), data);
        int id = m.startSFTPSession();
        assertTrue(id >= 0);
        // The four-argument putFile: session, file id, local path, remote name.
        ClientStatus put = m.putFile(id, "F" + size, source.toString(), "up-" + size);
        assertEquals(3, put.m_iStatus, put.m_strMessage);
        assertArrayEquals(data, Files.readAllBytes(root.resolve("up-" + size)));
        Path target = dir.resolve("back-" + size);
        ClientStatus get = m.getFile(id, "F" + size, "up-" + size, target.toString());
        assertEquals(3, get.m_iStatus, get.m_strMessage);
        assertArrayEquals(data, Files.readAllBytes(target));
    }

    /** One more JVM running SSHProxyEngine with this JVM's flags and class path, output to a file. */
    static Process engine(String name, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The same java binary, JVM flags and class path as this test JVM, so the engine runs with
        // the test's classes.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SSHProxyEngine.class.getName());
        command.addAll(List.of(args));
        // Runs in the temp folder with stdout and stderr merged into name.out, which output and
        // tail read.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(name + ".out").toFile()).start();
        engines.add(p);
        // Only -start engines listen; the -stop command ends by itself.
        if (args[0].equals("-start"))
            awaitListening(name, p);
        return p;
    }

    static String output(String name) throws IOException {
        return Files.readString(dir.resolve(name + ".out"));
    }

    static String tail(String name) {
        try {
            String text = output(name);
            return text.substring(Math.max(0, text.length() - 3000));
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** The engine prints "Connecting to" just before it binds; then its port can no longer be bound. */
    static void awaitListening(String name, Process p) throws Exception {
        // Waits for the line printed just before binding, failing with the output if the process
        // dies first.
        while (!output(name).contains("Connecting to")) {
            assertTrue(p.isAlive(), output(name));
            Thread.sleep(50);
        }
        // Takes the port number from the "Start listening on ..., port N" line.
        String local = output(name).replaceAll("(?s).*Start listening on [^,]*, port (\\d+).*", "$1");
        Thread.sleep(200);
        // Tries to bind the same port: success means the engine has not bound it yet, so the probe
        // closes and retries, while a BindException means the engine holds it.
        while (true) {
            try (ServerSocket probe = new ServerSocket(Integer.parseInt(local), 1, InetAddress.getByName("127.0.0.1"))) {
                assertTrue(p.isAlive(), output(name));
            } catch (BindException bound) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes it so the caller can use that
     * port.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // Output is discarded; the assertion fails, naming the keytool command, on a nonzero exit
        // or after 60 seconds without one.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, "keytool " + args[0]);
    }
}
