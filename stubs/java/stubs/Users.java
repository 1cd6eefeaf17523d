/*
 * Stand-in data (stubs/): the users file shared by the SSH/SFTP server stand-in and the web
 * application stand-in. A Java properties file: "name=password" per user; further values of a
 * user are "name.key=value".
 */
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class Users {
    private final Properties props = new Properties();

    public Users(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file)) {
            props.load(r);
        }
    }

    public boolean check(String user, String password) {
        return user != null && !user.contains(".") && password != null && password.equals(props.getProperty(user));
    }

    public boolean exists(String user) {
        return user != null && !user.contains(".") && props.getProperty(user) != null;
    }

    /** The user's value "name.key", or null. */
    public String value(String user, String key) {
        return props.getProperty(user + "." + key);
    }
}
