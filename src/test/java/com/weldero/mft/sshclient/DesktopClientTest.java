/*
 * Checks how Manager and WebRequest detect, configure and hand uploads to the desktop client.
 * Registry values come from a per-test file, and a copied TransferManager.exe writes a log of how
 * it was started. The static block must choose the stubs.registry preferences factory before
 * Preferences is first used, and start() asserts that it did. Each test first calls registry(),
 * which installs the executable and points stubs.registry.file at the values. It then calls the
 * client and reads the outcome from the return value and, where the client runs, from record().
 */
package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop client check, its configuration and the hand-over of an upload, as a page calls
 * them, against the registry stand-in (stubs.registry.RegistryPreferencesFactory, values from a
 * file) and the desktop client stand-in (stubs/registry/TransferManager.exe, which records what it
 * is given in TransferManager.log beside itself).
 */
@Timeout(60)
class DesktopClientTest {
    static {
        // Chosen once, when Preferences is first used in this JVM.
        System.setProperty("java.util.prefs.PreferencesFactory", "stubs.registry.RegistryPreferencesFactory");
    }

    /**
     * Registry path between the hive and the value name; each registry line is built as hive + KEY
     * + "Name=value", for example "HKCU" + KEY + "BuildNumber=1100".
     */
    static final String KEY = "\\Software\\OpenText\\MFTClient\\";

    @TempDir
    Path dir;
    /**
     * Started once for the class and used for the web side: the login in
     * uploadHandedToDesktopClient and the WebRequest in offloadingDisabledKeepsTransferInApplet.
     */
    static StandIns standIns;

    @BeforeAll
    static void start() throws Exception {
        // The factory is fixed on first use in the JVM, so if another class used Preferences
        // earlier, the registry file would be ignored and every check would mislead; this fails at
        // once instead.
        assertEquals("stubs.registry", Preferences.userRoot().getClass().getPackageName(),
                "Preferences was set up before this test chose the registry stand-in");
        standIns = StandIns.start();
    }

    @AfterAll
    static void stop() throws Exception {
        standIns.close();
    }

    @AfterEach
    void noRegistry() {
        // Drops the pointer to this test's registry file, which lives in a temporary directory
        // removed after the test, so a later test cannot read stale values.
        System.clearProperty("stubs.registry.file");
    }

    /** Writes the registry values and installs the client stand-in in dir/client. */
    void registry(String... lines) throws Exception {
        Files.createDirectories(dir.resolve("client"));
        // Replaced on every call, and the client log is then written beside this copy, inside the
        // test's own directory.
        Files.copy(Path.of("stubs/registry/TransferManager.exe"), dir.resolve("client/TransferManager.exe"),
                StandardCopyOption.REPLACE_EXISTING);
        // The copy is not asked to keep file attributes, so the execute permission is set again
        // here.
        dir.resolve("client/TransferManager.exe").toFile().setExecutable(true);
        Path file = Files.write(dir.resolve("registry.txt"), java.util.List.of(lines));
        System.setProperty("stubs.registry.file", file.toString());
    }

    String installDir() {
        // The trailing slash is part of the InstallDir value the tests write.
        return dir.resolve("client") + "/";
    }

    /** What the client stand-in recorded, once it has finished. */
    String record() throws Exception {
        Path log = dir.resolve("client/TransferManager.log");
        // Polls up to 100 times with a 100 ms sleep in the update clause, about ten seconds, and
        // only accepts the log once it ends with "end", so a log still being written is not read
        // half way.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            if (Files.exists(log) && Files.readString(log).endsWith("end\n"))
                return Files.readString(log);
        fail("the desktop client was not started");
        // Never reached, since fail throws; the compiler still needs a return.
        return null;
    }

    /** UseTransferManager reaches the client only on Windows: the OS name is faked for the call. */
    static boolean onWindows(java.util.function.BooleanSupplier call) throws Exception {
        Class.forName("java.lang.ProcessImpl"); // picks its launcher by os.name, once: do it on the real OS
        String os = System.getProperty("os.name");
        // os.name is JVM-wide, so it is faked only around the call and restored in finally even
        // when the call throws.
        System.setProperty("os.name", "Windows 10");
        try {
            return call.getAsBoolean();
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void checkWithNoClientInstalled() throws Exception {
        registry("# nothing installed");
        assertEquals(Manager.mftClientVersions.MFTCLIENT_NOT_INSTALLED.ordinal(), new Manager().checkMFTClient("1200", "0", "0"));
    }

    @Test
    void checkWithOlderClient() throws Exception {
        registry("HKCU" + KEY + "InstallDir=" + installDir(), "HKCU" + KEY + "BuildNumber=1100");
        // A per-user (HKCU) build of 1100, below the requested 1200, gives the per-user older
        // result.
        assertEquals(Manager.mftClientVersions.MFTCLIENT_PER_USER_OLDER_VERSION.ordinal(), new Manager().checkMFTClient("1200", "0", "0"));
    }

    @Test
    void checkWithSameOrNewerClient() throws Exception {
        registry("HKLM" + KEY + "InstallDir=" + installDir(), "HKLM" + KEY + "BuildNumber=1200");
        Manager m = new Manager();
        assertEquals(Manager.mftClientVersions.MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION.ordinal(), m.checkMFTClient("1200", "0", "0"));
        // The same Manager asked for 1100 still reports same-or-newer for the 1200 install, so a
        // repeated check on one instance stays correct.
        assertEquals(Manager.mftClientVersions.MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION.ordinal(), m.checkMFTClient("1100", "0", "0"));
    }

    @Test
    void configStartsClientWithCfg() throws Exception {
        registry("HKCU" + KEY + "InstallDir=" + installDir(), "HKCU" + KEY + "BuildNumber=1200");
        assertTrue(new Manager().MFTClientConfig("http://127.0.0.1/mft/client.cfg"));
        // Each argument is logged on its own line after "arg: ", then "end".
        assertEquals("arg: -cfg\narg: http://127.0.0.1/mft/client.cfg\nend\n", record());
    }

    @Test
    void uploadHandedToDesktopClient() throws Exception {
        registry("HKCU" + KEY + "InstallDir=" + installDir(), "HKCU" + KEY + "BuildNumber=1200",
                "HKCU" + KEY + "EnableOffloading=1");
        Path file = Files.writeString(dir.resolve("report.txt"), "hello");
        Manager m = standIns.manager();
        WebRequest wr = m.WebRequest("Login", "127.0.0.1", standIns.webPort, "http:", StandIns.URL_PATH);
        try {
            wr.addParameter("UserName", StandIns.USER);
            wr.addParameter("Password", StandIns.PASSWORD);
            // The login must succeed, since the transaction sent to the client carries the token
            // it leaves in UserTokenContainer.
            assertTrue(wr.send());
            wr.clear();
            // After clear(), the same WebRequest carries the transaction parameters, which
            // reappear as XML elements in what the client receives.
            wr.addParameter("Subject", "quarterly");
            wr.addParameter("Recipient0", "bob@example.com");
            wr.addParameter("File0", file.toString());
            wr.addParameter("TransferDirection0", "1");
            assertTrue(onWindows(() -> wr.UseTransferManager(1, "", "127.0.0.1", Integer.toString(standIns.webPort), "http:")));

            String record = record();
            assertTrue(record.startsWith("arg: -uw\narg: "), record);
            // The transaction text starts at the "file: " entry of the log.
            String transaction = record.substring(record.indexOf("file: "));
            assertTrue(transaction.contains("<Subject>quarterly</Subject>"), transaction);
            assertTrue(transaction.contains("<Recipient>bob@example.com</Recipient>"), transaction);
            assertTrue(transaction.contains("<Path>" + file + "</Path>"), transaction);
            assertTrue(transaction.contains("<OriginalFile>report.txt</OriginalFile>"), transaction);
            assertTrue(transaction.contains("<UserToken>" + UserTokenContainer.getInstance().getToken() + "</UserToken>"), transaction);
        } finally {
            // UserTokenContainer is a single instance per JVM, so the token is reset even on
            // failure to keep it from later tests.
            UserTokenContainer.getInstance().setToken(null);
        }
    }

    @Test
    void offloadingDisabledKeepsTransferInApplet() throws Exception {
        registry("HKCU" + KEY + "InstallDir=" + installDir(), "HKCU" + KEY + "BuildNumber=1200",
                "HKCU" + KEY + "EnableOffloading=0");
        Manager m = standIns.manager();
        // With offloading off the check still reports a per-user same-or-newer install; only the
        // hand-over below is refused.
        assertEquals(Manager.mftClientVersions.MFTCLIENT_PER_USER_SAME_OR_NEWER_VERSION.ordinal(), m.checkMFTClient("1200", "0", "0"));
        WebRequest wr = m.WebRequest("createTransaction", "127.0.0.1", standIns.webPort, "http:", StandIns.URL_PATH);
        wr.addParameter("File0", dir.resolve("report.txt").toString());
        assertFalse(onWindows(() -> wr.UseTransferManager(1, "", "127.0.0.1", Integer.toString(standIns.webPort), "http:")));
        // No log means the executable was never started.
        assertFalse(Files.exists(dir.resolve("client/TransferManager.log")));
    }
}
