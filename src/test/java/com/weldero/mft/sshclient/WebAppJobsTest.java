package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The jobs that use the transfer server's web application, through Manager as a page calls it. */
@Timeout(60)
class WebAppJobsTest {
    /**
     * Started once for the class, so web-application state such as stored file statuses and
     * profiles lasts from test to test.
     */
    static StandIns s;

    @BeforeAll
    static void start() throws Exception {
        s = StandIns.start();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /** Manager.WebRequest as the page calls it: the one request object, renamed and cleared. */
    static WebRequest request(Manager m, String name) {
        WebRequest wr = m.WebRequest(name, "127.0.0.1", s.webPort, "http:", StandIns.URL_PATH);
        // clear is needed because the request object may still hold parameters from the previous
        // request.
        wr.clear();
        return wr;
    }

    static WebRequest login(Manager m, String user, String password) {
        WebRequest wr = request(m, "Login");
        wr.addParameter("UserName", user);
        wr.addParameter("Password", password);
        // send is true even for a wrong password; the login result itself is read from
        // //Login/text(), as wrongPasswordAtLoginIsRefused shows.
        assertTrue(wr.send());
        return wr;
    }

    @Test
    void connectAppliesServerProfile() {
        Manager m = s.manager();
        // An unusable host and port, so the connection below can succeed only if the server's
        // profile replaces them.
        m.setHostname("ssh.invalid");
        m.setPort(1);
        login(m, StandIns.USER, StandIns.PASSWORD);
        // Server settings are no longer ignored, so the profile's values take effect at connect.
        m.setIgnoreServerSettings(false);
        assertEquals(0, m.connectToServer());
        try {
            assertEquals("127.0.0.1", m.getHostname());
            assertEquals(s.sshPort, m.getPort());
            assertEquals(3, m.getRetries());
            assertEquals(2048, m.getAttachmentMaxSize());
            assertTrue(m.getUseMAC());
            // the profile's Boolean AttachmentsOverrideable (false until a profile sets it)
            assertTrue(m.m_bAttachmentsOverrideable);
        } finally {
            m.disconnect();
        }
    }

    @Test
    void licenceInfoIsRefused() {
        Manager m = s.manager();
        login(m, StandIns.USER, StandIns.PASSWORD);
        // The refused request returns -1 and leaves both enterprise limits at 0.
        assertEquals(-1, m.getLicenseInfoFromServer());
        assertEquals(0, m.getMaxNoOfEnterpriseUsers());
        assertEquals(0, m.getMaxNoOfEnterpriseReceivers());
    }

    @Test
    void createTransactionGivesCurrentFileNames() {
        Manager m = s.manager();
        login(m, StandIns.USER, StandIns.PASSWORD);
        WebRequest wr = request(m, "CreateTransactionInfo");
        wr.addParameter("Creator", StandIns.USER);
        wr.addParameter("FILE0", "/home/alice/a.txt");
        // Only FILE0 is given a size; FILE1 and FILE2 go without one.
        wr.addLongParameter("FSIZE0", 5);
        wr.addParameter("FILE1", "/home/alice/b.txt");
        wr.addParameter("FILE2", "/tmp/a.txt");
        assertTrue(wr.send());
        // The transaction id from the reply is kept on the Manager.
        assertFalse(m.getTransactionID().isEmpty());
        assertEquals("b.txt", m.getCurrentFileName("b.txt"));
        // the second a.txt of the transaction was renamed by the server
        assertEquals("a_1.txt", m.getCurrentFileName("a.txt"));
    }

    @Test
    void userTransferProfileIsStored() {
        Manager m = s.manager();
        // USER2 is used so that the stored 500 cannot change the 2048 that
        // connectAppliesServerProfile reads for USER, whatever the test order.
        login(m, StandIns.USER2, StandIns.PASSWORD2);
        WebRequest wr = request(m, "SetUserTransferProfile");
        wr.addParameter("AttachmentMaxSize", "500");
        wr.addParameter("Reminders", "2");
        assertTrue(wr.send());
        assertEquals("true", wr.getKeyValue("//OperationResult/text()"));
        m.setIgnoreServerSettings(false);
        // Returns 1 once server settings are no longer ignored, and the stored 500 then shows in
        // getAttachmentMaxSize.
        assertEquals(1, m.applySessionProfileFromServer());
        assertEquals(500, m.getAttachmentMaxSize());
    }

    @Test
    void loginThenLogoutEndsTheSession() {
        Manager m = s.manager();
        WebRequest wr = login(m, StandIns.USER, StandIns.PASSWORD);
        assertEquals("1", wr.getKeyValue("//Login/text()"));
        assertTrue(m.hasSessionId());
        wr = request(m, "Logout");
        assertTrue(wr.send());
        assertEquals("1", wr.getKeyValue("//Logout/text()"));
        // After logout the session is gone, so a request that needs it is refused.
        assertFalse(request(m, "getOtdsAuthenticationToken").send());
    }

    @Test
    void wrongPasswordAtLoginIsRefused() {
        Manager m = s.manager();
        WebRequest wr = login(m, StandIns.USER, "wrong");
        assertEquals("0", wr.getKeyValue("//Login/text()"));
        // A refused login leaves the Manager without a session id.
        assertFalse(m.hasSessionId());
    }

    @Test
    void soapCallWithoutSessionIsRefused() {
        Manager m = s.manager();
        WebRequest wr = request(m, "CreateTransactionInfo");
        wr.addParameter("FILE0", "/home/alice/a.txt");
        assertFalse(wr.send());
        // Without a login the request fails, and strLastError names the missing session.
        assertTrue(wr.strLastError.contains("No session"), wr.strLastError);
    }

    @Test
    void connectWithServiceTicket() {
        Manager page = s.manager();
        login(page, StandIns.USER, StandIns.PASSWORD);
        WebRequest wr = request(page, "getOtdsAuthenticationToken");
        assertTrue(wr.send());
        String ticket = wr.getKeyValue("//OtdsAuthenticationToken/text()");
        assertFalse(ticket.isEmpty());

        Manager m = s.manager();
        // m gets the ticket and an empty password, so the connection can succeed only through the
        // ticket.
        m.setPassword("");
        m.setOtdsServiceTicket(ticket);
        assertEquals(0, m.connectToServer());
        m.disconnect();
        // single use
        Manager again = s.manager();
        // again keeps the right password from manager(), yet with the spent ticket set,
        // connectToServer does not return 0.
        again.setOtdsServiceTicket(ticket);
        assertNotEquals(0, again.connectToServer());
        again.disconnect();
    }

    @Test
    void fileTransferStatusReportsDuplicate() {
        Manager m = s.manager();
        login(m, StandIns.USER, StandIns.PASSWORD);
        SISStatus first = new SISStatus();
        // The first STARTED report with hash1 finds no stored file with that hash.
        assertTrue(m.SetFileTransferStatus("F1", StandIns.USER, "Upload", "STARTED", "hash1", first));
        assertFalse(first.isDuplicate());
        assertTrue(m.SetFileTransferStatus("F1", "", "Upload", "Completed"));
        assertEquals("Completed", s.web.fileStatus("F1"));
        SISStatus second = new SISStatus();
        // Once F1 is Completed, a different file id reported with the same hash is a duplicate.
        assertTrue(m.SetFileTransferStatus("F2", StandIns.USER, "Upload", "STARTED", "hash1", second));
        assertTrue(second.isDuplicate());
    }
}
