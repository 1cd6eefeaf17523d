/*
 * Stand-in data (stubs/): single-use service tickets, issued by the web application stand-in
 * and redeemed by the SSH/SFTP server stand-in's service-ticket login (both run in one JVM).
 */
package stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Tickets {
    private static final Map<String, String> ISSUED = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static synchronized String issue(String user) {
        String ticket = "ST-" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        ISSUED.put(ticket, user);
        return ticket;
    }

    /** The user the ticket was issued to, or null for an unknown or already used ticket. */
    public static synchronized String redeem(String ticket) {
        return ISSUED.remove(ticket);
    }
}
