/*
 * Drives HTTP transfer mode through Manager in non-blocking mode. Statuses reach an inner Page
 * object by reflection, running against the StandIns servers. Before each test, open() logs in
 * through a WebRequest and sets the transfer URL and transaction ID "T7", and close() disconnects
 * afterwards. Tests add files and start a transfer or download. They then take statuses from a
 * queue with await() until a given code arrives and compare the bytes on both sides, while
 * progress statuses go to a separate list. One test writes an upload body directly with
 * MFTHttpConnection, and another serves transfers from a second server rooted at "/".
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import com.weldero.mft.util.MFTHttpConnection;

import stubs.web.TransferHandler;

/**
 * HTTP transfer mode (commands 16/17 to the HTTP transfer URL) as a page runs it: addFile +
 * startTransfer/startDownload, statuses and progress to the page's handlers; and the failover to
 * HTTP when the SSH connection fails.
 */
@Timeout(60)
class HttpTransferTest {
    /**
     * Shared by all tests: started once in start() and closed in stop().
     */
    static StandIns s;
    @TempDir
    Path dir;
    Manager m;
    /**
     * Filled from whatever thread Manager reports on and drained by the test thread through poll,
     * so a blocking, thread-safe queue is used.
     */
    final BlockingQueue<ClientStatus> statuses = new LinkedBlockingQueue<>();
    /**
     * Appended from the reporting thread while reported() streams over it, which a copy-on-write
     * list allows without a ConcurrentModificationException.
     */
    final List<ClientStatus> progress = new CopyOnWriteArrayList<>();

    /** The page's handler functions. */
    public class Page {
        public void statusAvailable(ClientStatus st) {
            // A copy is stored so the values checked are those at the time of the call.
            statuses.add(st.clone());
        }

        public void progressStatusAvailable(ClientStatus st) {
            progress.add(st.clone());
        }

        /**
         * The tests ignore connection and web service statuses.
         */
        public void connectionStatusAvailable(ClientStatus st) { }

        public void webServiceStatusAvailable(ClientStatus st) { }
    }

    @BeforeAll
    static void start() throws Exception {
        s = StandIns.start();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @BeforeEach
    void open() {
        m = s.manager();
        // Non-blocking, so startTransfer and startDownload return at once and the outcome arrives
        // only through the Page handlers.
        m.setBlockingMode(false);
        m.setReflectionObject(new Page());
        WebRequest login = m.WebRequest("Login", "127.0.0.1", s.webPort, "http:", StandIns.URL_PATH);
        login.clear();
        login.addParameter("UserName", StandIns.USER);
        login.addParameter("Password", StandIns.PASSWORD);
        assertTrue(login.send());
        m.setHttpTransferURL("http://127.0.0.1:" + s.webPort + "/" + StandIns.CONTEXT + "/transfer");
        // Files sent under this transaction ID land in the T7 folder of the server root, which the
        // tests read back.
        m.setTransactionID("T7");
    }

    @AfterEach
    void close() {
        m.disconnect();
    }

    /** Pure HTTP mode, as the page sets the applet's field before connecting: the session is HTTP. */
    int pureHttpSession() {
        // Set before connectToServer so that the connect and the session after it use HTTP.
        m.m_bUsePureHttpProtocol = true;
        assertEquals(0, m.connectToServer());
        return httpSession();
    }

    int httpSession() {
        int id = m.startSFTPSession();
        // The first session on a fresh connection must be 0; closedSshPortFailsOverToHttp depends
        // on this, since its file was added for session 0 before connecting.
        assertEquals(0, id);
        m.startProgress(id);
        m.setProgressInterval(id, 0);
        return id;
    }

    /** The statuses up to the first one with the code, which is last. */
    List<ClientStatus> await(int code) throws InterruptedException {
        List<ClientStatus> seen = new ArrayList<>();
        // The emptiness check comes first so get(size - 1) is never called on an empty list.
        while (seen.isEmpty() || seen.get(seen.size() - 1).m_iStatus != code) {
            // Each status may take up to 30 seconds; a null from poll means none came, and the
            // message names the code and how many were seen.
            ClientStatus st = statuses.poll(30, TimeUnit.SECONDS);
            assertNotNull(st, "no status " + code + " after " + seen.size());
            seen.add(st);
        }
        return seen;
    }

    /**
     * A fixed seed makes the bytes reproducible, so each test has its own content yet a rerun
     * writes the same.
     */
    static byte[] content(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Progress reached the page while the file went, and the transfer completed with all bytes. */
    void reported(List<ClientStatus> seen, int size) {
        // Status 3 carries the totals: for the 2,500,000-byte upload it must show 2,500,000 bytes
        // and 100 percent; orElseThrow fails the test when no such status came before the awaited
        // code.
        ClientStatus done = seen.stream().filter(st -> st.m_iStatus == 3).findFirst().orElseThrow();
        assertEquals(size, done.m_lBytesTransferred);
        assertEquals(100, done.m_iPerCentComplete);
        // At least one status 2 must have reached the progress handler with a byte count above
        // zero and not beyond the file size.
        assertTrue(progress.stream().anyMatch(p -> p.m_iStatus == 2 && p.m_lBytesTransferred > 0
                && p.m_lBytesTransferred <= size), "progress");
    }

    @Test
    void uploadInHttpMode() throws Exception {
        int id = pureHttpSession();
        byte[] data = content(2_500_000, 1);
        Path source = Files.write(dir.resolve("up.bin"), data);
        // The last argument is "0" for uploads and "1" for the downloads below; "H1" is the ID the
        // server's file status is later looked up by.
        m.addFile("H1", source.toString(), "up.bin", id, "", "", "0");
        assertTrue(m.startTransfer(id));
        reported(await(20), data.length);
        assertArrayEquals(data, Files.readAllBytes(s.root.resolve("T7/up.bin")));
        assertEquals("Completed", s.web.fileStatus("H1"));
    }

    @Test
    void downloadInHttpMode() throws Exception {
        int id = pureHttpSession();
        byte[] data = content(1_200_000, 2);
        // The server-side file is written under T7 before the download starts.
        Files.write(Files.createDirectories(s.root.resolve("T7")).resolve("down.bin"), data);
        Path target = dir.resolve("down.bin");
        m.addFile("H2", "down.bin", target.toString(), id, "", "", "1");
        assertTrue(m.startDownload(id));
        reported(await(20), data.length);
        assertArrayEquals(data, Files.readAllBytes(target));
        // No file with the partial suffix is left beside the finished download.
        assertFalse(Files.exists(dir.resolve("down.bin" + SSHsftp.PARTIAL_SUFFIX)));
        assertEquals("Completed", s.web.fileStatus("H2"));
    }

    @Test
    void missingFileDownloadOverHttp() throws Exception {
        int id = pureHttpSession();
        Path target = dir.resolve("none.bin");
        m.addFile("H3", "none.bin", target.toString(), id, "", "", "1");
        assertTrue(m.startDownload(id));
        // A download of a missing file ends with status 4 rather than 20.
        List<ClientStatus> seen = await(4);
        ClientStatus failed = seen.get(seen.size() - 1);
        assertTrue(failed.m_strMessage.startsWith("No such file"), failed.m_strMessage);
        assertFalse(Files.exists(target));
        // Neither the target nor a partial file is left when the download fails.
        assertFalse(Files.exists(dir.resolve("none.bin" + SSHsftp.PARTIAL_SUFFIX)));
    }

    @Test
    void closedSshPortFailsOverToHttp() throws Exception {
        int closed;
        // Port 0 lets the OS pick a free port; closing the socket at the end of try leaves nothing
        // listening on it, so the SSH connect is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            closed = probe.getLocalPort();
        }
        m.setPort(closed);
        // as the server profile's EnableHTTPFailOver sets it
        m.m_bEnableHTTPFailOver = true;
        byte[] data = content(300_000, 3);
        Path source = Files.write(dir.resolve("fo.bin"), data);
        // Added before connecting, for session 0, the id the HTTP session gets after the failover.
        m.addFile("H4", source.toString(), "fo.bin", 0, "", "", "0");
        assertEquals(0, m.connectToServer());
        // The connect returned 0 despite the refused port, and pure HTTP mode is now on.
        assertTrue(m.m_bUsePureHttpProtocol);
        int id = httpSession();
        assertTrue(m.startTransfer(id));
        reported(await(20), data.length);
        assertArrayEquals(data, Files.readAllBytes(s.root.resolve("T7/fo.bin")));
    }

    /** A POST body written in pieces, with no length or encoding given, reaches the server whole. */
    @Test
    void postBodyWrittenInPieces() throws Exception {
        MFTHttpConnection http = new MFTHttpConnection("http://127.0.0.1:" + s.webPort + "/" + StandIns.CONTEXT + "/transfer", null);
        http.setRequestMethod(MFTHttpConnection.POST);
        // With these headers and no transaction ID, the body is expected in the server root as
        // pieces.bin.
        http.setRequestProperty("Accept-otmft-action", "Upload");
        http.setRequestProperty("otmft-file-name", "pieces.bin");
        byte[] data = content(300_000, 6);
        OutputStream out = http.openOutputStream();
        out.write(data, 0, 1000);
        // Two writes of 1000 and 299,000 bytes; the server must receive all 300,000 in order.
        out.write(data, 1000, data.length - 1000);
        out.close();
        // The response code is read before close.
        assertEquals(MFTHttpConnection.HTTP_OK, http.getResponseCode());
        http.close();
        assertArrayEquals(data, Files.readAllBytes(s.root.resolve("pieces.bin")));
    }

    /** A transfer URL with no path (the server's root): the request line must name "/". */
    @Test
    void downloadFromTransferUrlWithoutPath() throws Exception {
        HttpServer root = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A second server on a free port with its context at "/", serving the same root, so the
        // transfer URL can have no path at all.
        root.createContext("/", new TransferHandler(s.root));
        root.start();
        try {
            // Set after open() and before the session starts, replacing the URL open() chose.
            m.setHttpTransferURL("http://127.0.0.1:" + root.getAddress().getPort());
            int id = pureHttpSession();
            byte[] data = content(100_000, 5);
            Files.write(Files.createDirectories(s.root.resolve("T7")).resolve("rootdown.bin"), data);
            Path target = dir.resolve("rootdown.bin");
            m.addFile("H5", "rootdown.bin", target.toString(), id, "", "", "1");
            assertTrue(m.startDownload(id));
            reported(await(20), data.length);
            assertArrayEquals(data, Files.readAllBytes(target));
        } finally {
            // Stopped with no delay, even when an assertion fails.
            root.stop(0);
        }
    }
}
