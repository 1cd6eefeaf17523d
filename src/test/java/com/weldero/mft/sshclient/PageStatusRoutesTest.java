/*
 * Checks where Manager's statuses go after a page-style init and start. They go to a reflection
 * object's handler methods, to a BlockingStatusListener registered for a session, and again after
 * stop and start. Handlers turns each call into a short string in a queue that tests poll with a
 * timeout. pageManager() and leave() bracket each test with init/start and
 * disconnect/stop/destroy. Two tests drive the static Trace: they save its level and file name,
 * restore them in finally, and watch threads named TraceWriterThread to see tracing end.
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Where the statuses of Manager go when a page has started it (init: not blocking). */
@Timeout(60)
class PageStatusRoutesTest {
    static StandIns standIns;

    /** The page's handler functions, as an object given to setReflectionObject. */
    public static class Handlers {
        /**
         * Handler calls can come from other threads, so they go into a blocking queue the test
         * polls.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public void connectionStatusAvailable(ClientStatus s) {
            calls.add("connection " + s.m_iStatus);
        }

        public void statusAvailable(ClientStatus s) {
            // Code and result, for example "status 3 /" for a completed working directory query at
            // the root.
            calls.add("status " + s.m_iStatus + " " + s.m_strResult);
        }

        public void fileChooserStatusAvailable(ClientStatus none) {
            calls.add("chooser");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        standIns = StandIns.start();
    }

    @AfterAll
    static void close() throws Exception {
        standIns.close();
    }

    /**
     * init then start, the order a page uses.
     */
    static Manager pageManager() {
        Manager m = standIns.manager();
        m.init();
        m.start();
        return m;
    }

    /**
     * Disconnect, stop, destroy: the reverse of pageManager() plus a connect.
     */
    static void leave(Manager m) {
        m.disconnect();
        m.stop();
        m.destroy();
    }

    @Test
    void statusesReachTheReflectionObject() throws Exception {
        Manager m = pageManager();
        Handlers page = new Handlers();
        m.setReflectionObject(page);
        try {
            assertEquals(0, m.connectToServer());
            int id = m.startSFTPSession();
            // Not blocking, so the call returns STATUS_PENDING at once and the directory arrives
            // later through statusAvailable.
            assertEquals(ClientStatus.STATUS_PENDING, m.getCurrentWorkingDirectory(id).m_iStatus);
            List<String> calls = new ArrayList<>();
            // Collects every handler call until the first status one; connection statuses 2, 3 and
            // 4 must come before it.
            do
                calls.add(page.calls.poll(20, TimeUnit.SECONDS));
            while (!calls.get(calls.size() - 1).startsWith("status"));
            assertEquals(List.of("connection 2", "connection 3", "connection 4", "status 3 /"), calls);
        } finally {
            leave(m);
        }
    }

    /** The page's trace settings (trace.page): the trace file gets the lines of a connect. */
    @Test
    void traceSettingsOfThePage(@TempDir Path dir) throws Exception {
        // Trace is static, so its level and file name are saved here and put back in finally.
        int level = Trace.getTraceLevel();
        String file = Trace.m_strTraceFileName;
        Path trace = dir.resolve("page.trace");
        Manager m = pageManager();
        try {
            m.setTraceFile(trace.toString());
            m.setTraceLevel(2);
            m.setTraceEnabled(true);
            assertEquals(0, m.connectToServer());
            // switching tracing off from the page also ends the trace writer thread
            List<Thread> writers = traceWriters();
            m.setTraceEnabled(false);
            for (Thread writer : writers)
                writer.join(5000);
            assertTrue(traceWriters().isEmpty());
        } finally {
            leave(m);
            Trace.setTraceLevel(level);
            Trace.m_strTraceFileName = file;
        }
        // Read only after leave() and the restore; the file must hold the connect line with the
        // SSH port of standIns.
        assertTrue(Files.readString(trace).contains("(connect): connecting to: 127.0.0.1, port: " + standIns.sshPort));
    }

    /** A new trace file (as the engine's remote tracing names one) takes the lines; the console outlives tracing to it. */
    @Test
    void traceFileChangeAndConsole(@TempDir Path dir) throws Exception {
        int level = Trace.getTraceLevel();
        String file = Trace.m_strTraceFileName;
        java.io.PrintStream console = System.out;
        boolean[] consoleClosed = {false};
        try {
            // Starts from no open trace so the first getInstance below opens a new file.
            Trace.close();
            Trace.setTraceLevel(1);
            Trace.getInstance(dir.resolve("first.trace").toString(), 1);
            // A second call with another name moves tracing to that file, so the next line must be
            // in second.trace.
            Trace.getInstance(dir.resolve("second.trace").toString(), 1);
            Trace.println(1, "to the second file");
            Trace.close();
            assertTrue(Files.readString(dir.resolve("second.trace")).contains("to the second file"));
            assertTrue(traceWriters().isEmpty());

            // Wraps the real console in a stream whose close only sets a flag, so the test can see
            // whether Trace closes System.out.
            System.setOut(new java.io.PrintStream(new java.io.FilterOutputStream(console) {
                @Override
                public void close() {
                    consoleClosed[0] = true;
                }
            }, true));
            // An empty file name sends trace lines to the console.
            Trace.getInstance("", 1);
            Trace.println(1, "to the console");
            Trace.close();
            assertFalse(consoleClosed[0], "closing the trace closed the console");
        } finally {
            System.setOut(console);
            // Closed again and System.out restored even when an assertion fails.
            Trace.close();
            Trace.setTraceLevel(level);
            Trace.m_strTraceFileName = file;
        }
    }

    /**
     * Scans every live thread in the JVM for the trace writer by name.
     */
    static List<Thread> traceWriters() {
        List<Thread> writers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("TraceWriterThread") && t.isAlive())
                writers.add(t);
        return writers;
    }

    @Test
    void statusReachesTheBlockingQueue() throws Exception {
        Manager m = pageManager();
        try {
            assertEquals(0, m.connectToServer());
            int id = m.startSFTPSession();
            // An inner class of Manager, so it is created through the instance m.
            Manager.BlockingStatusListener queue = m.new BlockingStatusListener();
            m.registerStatusListener(id, queue);
            m.getCurrentWorkingDirectory(id);
            // Waits up to 20 seconds for the completed status, whose result is the root "/".
            ClientStatus status = queue.waitClientStatus(20, TimeUnit.SECONDS);
            assertEquals(3, status.m_iStatus, status.m_strMessage);
            assertEquals("/", status.m_strResult);
        } finally {
            leave(m);
        }
    }

    /** The page leaves (stop) and comes back (start): statuses still reach it after a new connect. */
    @Test
    void statusesAfterStopAndStart() throws Exception {
        Manager m = pageManager();
        Handlers page = new Handlers();
        m.setReflectionObject(page);
        try {
            assertEquals(0, m.connectToServer());
            // disconnect and stop, then start again, as a page does when it is left and revisited.
            m.disconnect();
            m.stop();
            m.start();
            assertEquals(0, m.connectToServer());
            m.getCurrentWorkingDirectory(m.startSFTPSession());
            String call;
            do
                call = page.calls.poll(20, TimeUnit.SECONDS);
            while (call != null && !call.startsWith("status"));
            assertEquals("status 3 /", call);
        } finally {
            leave(m);
        }
    }
}
