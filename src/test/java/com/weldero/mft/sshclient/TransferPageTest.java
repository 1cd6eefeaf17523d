/*
 * Drives upload and download lists through a Manager the way a page does, against the StandIns
 * servers started once for the class. Each test gets a new Manager from open(), switched to
 * non-blocking mode, with a fresh Page as its reflection object, a web-application login and an
 * SFTP session with progress on. Transfers then report through Page's handler methods, and the
 * tests read those reports from the Page queues with await or poll loops. Pause and stop tests
 * hold the transfer inside the progress handler with holdTransferUntil, so their call lands
 * mid-file. close() disconnects and puts the shared SSHConstants block sizes back after each test.
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applet's transfer lists as a page runs them: not blocking (init's mode), statuses to the
 * page's handlers (a reflection object), addFile + startTransfer/startDownload, pause, resume,
 * stop. The status reports reach the web application stand-in.
 */
@Timeout(90)
class TransferPageTest {
    /**
     * Shared by all tests: it is started once in start() and closed in stop(), so files written
     * under s.root by one test stay there for the next; each test therefore uses its own file
     * names and file ids.
     */
    static StandIns s;
    @TempDir
    Path dir;
    Manager m;
    Page page;
    /**
     * The SFTP session id from session(), passed to every addFile, startTransfer, pause and stop
     * call; the pause tests get a second id after reconnecting.
     */
    int id;

    /** The page's handler functions. */
    public static class Page {
        /**
         * Every status from statusAvailable, in arrival order; await and the poll loops consume
         * it, so a status read by one call is not seen again by the next.
         */
        final BlockingQueue<ClientStatus> statuses = new LinkedBlockingQueue<>();
        /**
         * Statuses from webServiceStatusAvailable, which expiredOrRecalledUploadStops searches for
         * a status 4.
         */
        final BlockingQueue<ClientStatus> webStatuses = new LinkedBlockingQueue<>();
        /**
         * Replaced by a test before its transfer starts, and volatile because it is assigned on
         * the test thread but read on whichever thread delivers progress; the default does
         * nothing.
         */
        volatile Consumer<ClientStatus> onProgress = p -> { };

        public void statusAvailable(ClientStatus st) {
            // Stores a clone, so the queued status keeps the values it had when reported even if
            // the reported object is changed afterwards.
            statuses.add(st.clone());
        }

        public void progressStatusAvailable(ClientStatus st) {
            // Progress is not queued; it goes straight to onProgress, so whatever the handler
            // does, including blocking, happens on the reporting thread.
            onProgress.accept(st);
        }

        /**
         * Connection statuses are accepted but not checked by these tests.
         */
        public void connectionStatusAvailable(ClientStatus st) { }

        public void webServiceStatusAvailable(ClientStatus st) {
            webStatuses.add(st.clone());
        }

        /** The statuses up to the first one with the code, which is last. */
        List<ClientStatus> await(int code) throws InterruptedException {
            List<ClientStatus> seen = new ArrayList<>();
            // Polls until the newest status carries the code; the isEmpty check keeps get(-1) from
            // running on the first pass. Example: reports 2, 2, 3, 20 give await(20) all four, the
            // 20 last.
            while (seen.isEmpty() || seen.get(seen.size() - 1).m_iStatus != code) {
                // Each wait lasts at most 30 seconds; a null from a timeout fails the test through
                // assertNotNull, naming the awaited code.
                ClientStatus st = statuses.poll(30, TimeUnit.SECONDS);
                assertNotNull(st, "no status " + code);
                seen.add(st);
            }
            return seen;
        }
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
        // manager() sets blocking mode; the page lists run without it, so calls such as
        // startTransfer return before the transfer ends and results arrive as statuses.
        m.setBlockingMode(false);
        page = new Page();
        // Statuses are delivered by calling the Page's public handler methods.
        m.setReflectionObject(page);
        WebRequest login = m.WebRequest("Login", "127.0.0.1", s.webPort, "http:", StandIns.URL_PATH);
        // clear drops any parameters the request object still holds from earlier use before the
        // login parameters are added.
        login.clear();
        login.addParameter("UserName", StandIns.USER);
        login.addParameter("Password", StandIns.PASSWORD);
        // The login gives the Manager a web-application session; soapCallWithoutSessionIsRefused
        // shows a request without one being refused.
        assertTrue(login.send());
        id = session();
    }

    int session() {
        // 0 is the result every test here expects from a successful connectToServer.
        assertEquals(0, m.connectToServer());
        int session = m.startSFTPSession();
        assertTrue(session >= 0);
        // Turns progress reports on for the session with interval 0; holdTransferUntil and
        // checksumMismatchIsRetried act on these reports.
        m.startProgress(session);
        m.setProgressInterval(session, 0);
        return session;
    }

    @AfterEach
    void close() {
        m.disconnect();
        // These SSHConstants fields are static and so shared by every Manager in this JVM; they
        // are set back to these values after each test so that one test's changes do not carry
        // into the next.
        SSHConstants.m_iInitialSFTPWriteBlockSize = 60000;
        SSHConstants.m_iInitialSFTPReadBlockSize = 130000;
        SSHConstants.m_iInitialSFTPPrimeSize = 100;
    }

    /**
     * Random bytes from a fixed seed, so a failing test sees the same data on every run.
     */
    static byte[] content(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for at most 20 seconds, then returns without failing, and also returns
        // on interrupt; the caller's next assertions show whether the condition held.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Holds the transfer (in the page's progress handler) at its first data until the condition. */
    CountDownLatch holdTransferUntil(BooleanSupplier condition) {
        // Counted down once, at the first progress report of status 2 with bytes moved; later
        // reports pass through the handler without waiting.
        CountDownLatch started = new CountDownLatch(1);
        page.onProgress = p -> {
            if (p.m_iStatus == 2 && p.m_lBytesTransferred > 0 && started.getCount() > 0) {
                started.countDown();
                // waitFor runs inside the progress handler, so the reporting thread is held here
                // until the condition holds or 20 seconds pass; this gives the test time to call
                // pause or stop mid-file.
                waitFor(condition);
            }
        };
        return started;
    }

    @Test
    void uploadSeveralSkipsDuplicate() throws Exception {
        byte[] a = content(300_000, 1), b = content(500_000, 2);
        Path pa = Files.write(dir.resolve("a.bin"), a), pb = Files.write(dir.resolve("b.bin"), b);
        // c.bin gets a's very array, so its bytes and SHA-256 match a.bin exactly.
        Path pc = Files.write(dir.resolve("c.bin"), a);
        // SIS candidates with SHA-256: c has a's content, which is stored by then
        m.addFile("U1", pa.toString(), "a.bin", id, "", "", "0", true, true, "", "SHA-256");
        m.addFile("U2", pb.toString(), "b.bin", id, "", "", "0", true, true, "", "SHA-256");
        m.addFile("U3", pc.toString(), "c.bin", id, "", "", "0", true, true, "", "SHA-256");
        assertTrue(m.startTransfer(id));
        List<ClientStatus> seen = page.await(20);
        // Status 2 with minor status 13 is the report the test takes as the skip; c.bin is then
        // never written to the SFTP root, yet its file id U3 is still marked Completed at the web
        // application.
        assertTrue(seen.stream().anyMatch(st -> st.m_iStatus == 2 && st.m_iMinorStatus == 13), "duplicate skipped");
        assertArrayEquals(a, Files.readAllBytes(s.root.resolve("a.bin")));
        assertArrayEquals(b, Files.readAllBytes(s.root.resolve("b.bin")));
        assertFalse(Files.exists(s.root.resolve("c.bin")));
        for (String f : new String[] { "U1", "U2", "U3" })
            assertEquals("Completed", s.web.fileStatus(f), f);
    }

    /** A SIS candidate that cannot be read has no checksum, so it is no duplicate of a stored empty file. */
    @Test
    void unreadableSisCandidateIsNoDuplicate() throws Exception {
        Path empty = Files.write(dir.resolve("e.bin"), new byte[0]);
        m.addFile("Y1", empty.toString(), "e.bin", id, "", "", "0", true, true, "", "SHA-256");
        // gone.bin is never created, so Y2 names a local file that does not exist.
        m.addFile("Y2", dir.resolve("gone.bin").toString(), "gone.bin", id, "", "", "0", true, true, "", "SHA-256");
        assertTrue(m.startTransfer(id));
        ClientStatus last;
        // Reads until the error status or the 20 that ends the list; a 30-second poll timeout also
        // ends the loop.
        do
            last = page.statuses.poll(30, TimeUnit.SECONDS);
        while (last != null && last.m_iStatus != ClientStatus.STATUS_ERROR && last.m_iStatus != 20);
        // The missing file must end in the error status instead of being skipped as a duplicate of
        // the empty e.bin, and only Y1 is marked Completed.
        assertEquals(ClientStatus.STATUS_ERROR, last.m_iStatus, last.m_strMessage);
        assertEquals("Completed", s.web.fileStatus("Y1"));
        assertNotEquals("Completed", s.web.fileStatus("Y2"));
    }

    @Test
    void uploadSeveralInBlockingMode() throws Exception {
        // Switched to blocking mode after session() has set progress up; the seven-argument
        // addFile is used, without the SIS arguments.
        m.setBlockingMode(true);
        byte[][] data = { content(300_000, 10), content(200_000, 11), content(100, 12) };
        for (int i = 0; i < data.length; i++)
            m.addFile("L" + i, Files.write(dir.resolve("l" + i + ".bin"), data[i]).toString(), "l" + i + ".bin", id, "", "", "0");
        assertTrue(m.startTransfer(id));
        // The returned list is not checked; the byte comparisons below check all three files, the
        // last only 100 bytes long.
        page.await(20);
        for (int i = 0; i < data.length; i++)
            assertArrayEquals(data[i], Files.readAllBytes(s.root.resolve("l" + i + ".bin")));
    }

    /** /api/fileTransferStatus answers Started with 304: the file is skipped as complete. */
    @Test
    void alreadyUploadedFileIsSkipped() throws Exception {
        Path source = Files.write(dir.resolve("c.bin"), content(1000, 13));
        // Marks C1 Completed at the web application before the upload, so the Started report for
        // C1 gets the 304 answer.
        assertTrue(m.SetFileTransferStatus("C1", "", "Upload", "Completed"));
        m.addFile("C1", source.toString(), "c.bin", id, "", "", "0");
        assertTrue(m.startTransfer(id));
        List<ClientStatus> seen = page.await(20);
        // Both the skip report and the completion report (status 3, minor 2) must appear, and no
        // data reaches the SFTP root.
        assertTrue(seen.stream().anyMatch(st -> st.m_iStatus == 2 && st.m_iMinorStatus == 13), "skipped");
        assertTrue(seen.stream().anyMatch(st -> st.m_iStatus == 3 && st.m_iMinorStatus == 2), "reported complete");
        assertFalse(Files.exists(s.root.resolve("c.bin")));
    }

    /** 301 (expired) and 303 (recalled) for Started: the upload stops with a web-service error. */
    @Test
    void expiredOrRecalledUploadStops() throws Exception {
        Path source = Files.write(dir.resolve("e.bin"), content(1000, 14));
        s.web.expire("E1");
        s.web.recall("R1");
        for (String f : new String[] { "E1", "R1" }) {
            // R1 runs with a new Manager, Page, login and session id from open(), so nothing left
            // by E1's failed upload mixes into its run.
            if (f.equals("R1")) {
                m.disconnect();
                open();
            }
            m.addFile(f, source.toString(), f + ".bin", id, "", "", "0");
            assertTrue(m.startTransfer(id));
            ClientStatus web;
            // Skips web statuses until the first with status 4; a 20-second poll timeout leaves
            // null, which assertNotNull then reports with the file id.
            do
                web = page.webStatuses.poll(20, TimeUnit.SECONDS);
            while (web != null && web.m_iStatus != 4);
            assertNotNull(web, f);
            assertEquals("webServiceRequestFailed", web.m_strMessage);
            assertFalse(Files.exists(s.root.resolve(f + ".bin")));
            // The web status stays Expired or Recalled as set up above.
            assertEquals(f.equals("E1") ? "Expired" : "Recalled", s.web.fileStatus(f));
        }
    }

    @Test
    void downloadSeveral() throws Exception {
        // Sizes 700,000, 10 and 0 bytes, so an empty file is downloaded too.
        byte[][] data = { content(700_000, 3), content(10, 4), content(0, 5) };
        for (int i = 0; i < data.length; i++) {
            Files.write(s.root.resolve("d" + i + ".bin"), data[i]);
            // For downloads the remote name comes before the local path, and the direction
            // argument is "1" instead of "0".
            m.addFile("D" + i, "d" + i + ".bin", dir.resolve("d" + i + ".bin").toString(), id, "", "", "1");
        }
        assertTrue(m.startDownload(id));
        page.await(20);
        for (int i = 0; i < data.length; i++) {
            assertArrayEquals(data[i], Files.readAllBytes(dir.resolve("d" + i + ".bin")));
            assertEquals("Completed", s.web.fileStatus("D" + i));
        }
    }

    @Test
    void checksumMismatchIsRetried() throws Exception {
        Path source = Files.write(dir.resolve("m.bin"), content(400_000, 6));
        List<ClientStatus> countdown = new ArrayList<>();
        // Reports with minor status 4 are collected, and at least one must arrive; the test takes
        // them as the retry after the mismatch.
        page.onProgress = p -> {
            if (p.m_iMinorStatus == 4) {
                countdown.add(p);
            } else if (p.m_iStatus == 2 && p.m_lBytesTransferred > 0 && countdown.isEmpty()) {
                // the file changes under the transfer, where it was already read
                try (RandomAccessFile f = new RandomAccessFile(source.toFile(), "rw")) {
                    // Runs on every status-2 report with bytes moved until the first minor-4
                    // report, each time overwriting the source's first four bytes with 1, 2, 3, 4.
                    f.write(new byte[] { 1, 2, 3, 4 });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        m.addFile("M1", source.toString(), "m.bin", id, "", "", "0");
        assertTrue(m.startTransfer(id));
        page.await(20);
        assertFalse(countdown.isEmpty(), "the mismatch was retried");
        // The stored file must equal the source as it is after the change, so the retry sent the
        // changed bytes.
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(s.root.resolve("m.bin")));
    }

    @Test
    void pauseThenResumeUpload() throws Exception {
        // With 8192-byte write blocks the 2,000,000-byte file needs 245 blocks (2,000,000 / 8192 =
        // 244.1), so the pause can land well before the end.
        m.setSFTPWriteBlockSize(8192);
        byte[] data = content(2_000_000, 7);
        Path source = Files.write(dir.resolve("p.bin"), data);
        // The first data report waits until pause() has set pauseRequested on the current file.
        CountDownLatch started = holdTransferUntil(() -> m.getCurrentFile().pauseRequested);
        m.addFile("P1", source.toString(), "p.bin", id, "", "", "0");
        assertTrue(m.startTransfer(id));
        assertTrue(started.await(20, TimeUnit.SECONDS));
        assertEquals(7, m.pause(id).m_iStatus);
        assertTrue(s.ssh.pauseRequests().contains("P1"), s.ssh.pauseRequests().toString());
        assertEquals("Paused", s.web.fileStatus("P1"));
        // The partial length on the server is the point the resume must continue from.
        long partial = Files.size(s.root.resolve("p.bin"));
        assertTrue(partial > 0 && partial < data.length, "partial upload " + partial);

        // the pause closed the connection: once it is down the page connects again and resumes
        waitFor(() -> !m.isAuthenticated());
        // A new connection and SFTP session, made only once the old connection is down; resume is
        // given the new id.
        int id2 = session();
        assertEquals(0, m.resume(id2).m_iStatus);
        List<ClientStatus> seen = page.await(20);
        ClientStatus done = seen.stream().filter(st -> st.m_iStatus == 3).findFirst().get();
        // The resumed bytes are the remainder: if 16,384 bytes were stored at the pause, 2,000,000
        // - 16,384 = 1,983,616 are sent on resume.
        assertEquals(data.length - partial, done.m_lResumedsBytesTransferred);
        assertArrayEquals(data, Files.readAllBytes(s.root.resolve("p.bin")));
    }

    @Test
    void pauseThenResumeDownload() throws Exception {
        // Small read blocks and only four primed packets keep the 1,000,000-byte download from
        // finishing before the pause.
        m.setSFTPReadBlockSize(8192);
        m.setSFTPPacketsToPrime(4);
        byte[] data = content(1_000_000, 8);
        Files.write(s.root.resolve("q.bin"), data);
        Path target = dir.resolve("q.bin");
        // The download is written under the target name plus PARTIAL_SUFFIX until it finishes, so
        // its size here is the paused length.
        Path partialFile = dir.resolve("q.bin" + SSHsftp.PARTIAL_SUFFIX);
        CountDownLatch started = holdTransferUntil(() -> m.getCurrentFile().pauseRequested);
        m.addFile("Q1", "q.bin", target.toString(), id, "", "", "1");
        assertTrue(m.startDownload(id));
        assertTrue(started.await(20, TimeUnit.SECONDS));
        assertEquals(7, m.pause(id).m_iStatus);
        assertEquals("Paused", s.web.fileStatus("Q1"));
        long partial = Files.size(partialFile);
        assertTrue(partial > 0 && partial < data.length, "partial download " + partial);

        // As with the upload, the pause ends the authenticated connection, and the new session is
        // made only after that.
        waitFor(() -> !m.isAuthenticated());
        int id2 = session();
        assertEquals(0, m.resume(id2).m_iStatus);
        List<ClientStatus> seen = page.await(20);
        ClientStatus done = seen.stream().filter(st -> st.m_iStatus == 3).findFirst().get();
        assertEquals(data.length - partial, done.m_lResumedsBytesTransferred);
        assertArrayEquals(data, Files.readAllBytes(target));
        // After completion only the target remains; the partial file is gone.
        assertFalse(Files.exists(partialFile));
    }

    @Test
    void stopDownload() throws Exception {
        m.setSFTPReadBlockSize(8192);
        m.setSFTPPacketsToPrime(4);
        Files.write(s.root.resolve("x.bin"), content(1_000_000, 9));
        Path target = dir.resolve("x.bin");
        // The first data report waits until stop() sets m_bStopCurrentOperation on the session's
        // status.
        CountDownLatch started = holdTransferUntil(() -> m.getClientStatus(id).m_bStopCurrentOperation);
        m.addFile("X1", "x.bin", target.toString(), id, "", "", "1");
        assertTrue(m.startDownload(id));
        assertTrue(started.await(20, TimeUnit.SECONDS));
        // The partial file exists at this point, so the checks below show that stop removes it.
        assertTrue(Files.exists(dir.resolve("x.bin" + SSHsftp.PARTIAL_SUFFIX)));
        // stop answers with status 6, and the list's statuses are then read up to the first 6.
        assertEquals(6, m.stop(id).m_iStatus);
        page.await(6);
        assertFalse(Files.exists(dir.resolve("x.bin" + SSHsftp.PARTIAL_SUFFIX)));
        // Neither the partial file nor the target is left, and the web application shows the file
        // Aborted.
        assertFalse(Files.exists(target));
        assertEquals("Aborted", s.web.fileStatus("X1"));
    }
}
