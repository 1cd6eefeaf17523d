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
}
