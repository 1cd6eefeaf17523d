package com.weldero.mft.sshclient;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import netscape.javascript.JSObject;
/** The terminal applet: a shell on the SSH stand-in, its output handed to the page's DataAvailable. */
@Timeout(60)
class AppletTerminalTest {
    @Test
    void echoReachesThePage() throws Exception {
        try (StandIns s = StandIns.start()) {
            SSHApplet applet = new SSHApplet();
            applet.start();
            assertTrue(applet.Connect("127.0.0.1", s.sshPort, StandIns.USER, StandIns.PASSWORD, 10));
            try {
                // the shell computes 42: the echoed command line cannot match it
                applet.SendData("echo $((6*7))\n");
                String call;
                do
                    call = JSObject.waitFor("DataAvailable", 20000);
                while (call != null && !call.matches("(?s).*\\b42\\r?\\n.*"));
                assertNotNull(call, "no DataAvailable with the shell's output");
            } finally {
                applet.Disconnect();
                applet.stop();
            }
        }
    }

    /** Output the shell sent just before it ended the channel is still read after the end. */
    @Test
    void lastOutputReadAfterTheShellEnds() throws Exception {
        try (StandIns s = StandIns.start()) {
            Manager m = s.manager();
            assertEquals(0, m.connectToServer());
            try {
                int channel = m.startTelnetSession();
                m.sendData(channel, "echo $((6*7)); exit\n".getBytes());
                Thread.sleep(2000);
                StringBuilder text = new StringBuilder();
                for (byte[] data; (data = m.receiveData(channel)).length > 0; )
                    text.append(new String(data));
                assertTrue(text.toString().matches("(?s).*\\b42\\r?\\n.*"), text.toString());
            } finally {
                m.disconnect();
                m.shutDown();
            }
        }
    }
}
