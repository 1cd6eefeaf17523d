/*
 * Stand-in for the Windows registry (stubs/: there is no Windows here). WindowsRegistryEx reads
 * the desktop client's registry values by calling the private methods openKey, closeKey and
 * WindowsRegQueryValueEx of the platform Preferences class through reflection; this factory's
 * Preferences class has those methods with the signatures it looks up, and answers them from a
 * small file of key values. A run selects it with
 *   -Djava.util.prefs.PreferencesFactory=stubs.registry.RegistryPreferencesFactory
 *   -Dstubs.registry.file=<file>
 * File lines (blank lines and lines starting with # are skipped), hive HKCU (Preferences.userRoot)
 * or HKLM (Preferences.systemRoot), then the key path and the value name, case-insensitive:
 *   HKCU\Software\OpenText\MFTClient\InstallDir=/tmp/mftclient/
 *   HKCU\Software\OpenText\MFTClient\BuildNumber=1200
 * A key exists when some line names a value under it. The file is read at each openKey, so it may
 * change between calls. The ordinary Preferences API keeps its values in memory only.
 */
package stubs.registry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class RegistryPreferencesFactory implements PreferencesFactory {
    private static final RegistryPreferences USER = new RegistryPreferences(null, "", "HKCU");
    private static final RegistryPreferences SYSTEM = new RegistryPreferences(null, "", "HKLM");

    @Override
    public Preferences userRoot() {
        return USER;
    }

    @Override
    public Preferences systemRoot() {
        return SYSTEM;
    }

    /** One node; its root stands for a hive. */
    static class RegistryPreferences extends AbstractPreferences {
        /** Open key handles: handle -> "HIVE\key path\" in upper case. */
        private static final Map<Integer, String> OPEN_KEYS = new HashMap<>();
        /** Values of the open keys: "HIVE\key path\VALUE NAME" in upper case -> value. */
        private static final Map<String, String> VALUES = new HashMap<>();
        private static int s_iNextHandle = 1;

        private final String hive;
        private final Map<String, String> prefs = new HashMap<>();

        RegistryPreferences(RegistryPreferences parent, String name, String hive) {
            super(parent, name);
            this.hive = hive;
        }

        /** As the platform's: opens the key at that NUL-terminated path of this hive, 0 if absent. */
        private int openKey(byte[] windowsAbsolutePath, int mask1, int mask2) {
            String key = hive + "\\" + text(windowsAbsolutePath).toUpperCase(Locale.ROOT) + "\\";
            synchronized (OPEN_KEYS) {
                load();
                for (String name : VALUES.keySet()) {
                    if (name.startsWith(key)) {
                        OPEN_KEYS.put(s_iNextHandle, key);
                        return s_iNextHandle++;
                    }
                }
            }
            return 0;
        }

        private void closeKey(int nativeHandle) {
            synchronized (OPEN_KEYS) {
                OPEN_KEYS.remove(nativeHandle);
            }
        }

        /** As the platform's: the value's bytes with a closing NUL, null if it is absent. */
        private static byte[] WindowsRegQueryValueEx(int hKey, byte[] valueName) {
            synchronized (OPEN_KEYS) {
                String key = OPEN_KEYS.get(hKey);
                String value = key == null ? null : VALUES.get(key + text(valueName).toUpperCase(Locale.ROOT));
                return value == null ? null : (value + "\0").getBytes();
            }
        }

        private static String text(byte[] nulTerminated) {
            int n = 0;
            while (n < nulTerminated.length && nulTerminated[n] != 0)
                n++;
            return new String(nulTerminated, 0, n);
        }

        private static void load() {
            VALUES.clear();
            String file = System.getProperty("stubs.registry.file");
            if (file == null || !Files.isRegularFile(Path.of(file)))
                return;
            try {
                for (String line : Files.readAllLines(Path.of(file))) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (line.isEmpty() || line.startsWith("#") || eq < 0)
                        continue;
                    VALUES.put(line.substring(0, eq).trim().toUpperCase(Locale.ROOT), line.substring(eq + 1).trim());
                }
            } catch (IOException e) {
                System.out.println("registry stand-in: cannot read " + file + ": " + e);
            }
        }

        @Override
        public boolean isUserNode() {
            return hive.equals("HKCU");
        }

        @Override
        protected void putSpi(String key, String value) {
            prefs.put(key, value);
        }

        @Override
        protected String getSpi(String key) {
            return prefs.get(key);
        }

        @Override
        protected void removeSpi(String key) {
            prefs.remove(key);
        }

        @Override
        protected void removeNodeSpi() {
            prefs.clear();
        }

        @Override
        protected String[] keysSpi() {
            return prefs.keySet().toArray(new String[0]);
        }

        @Override
        protected String[] childrenNamesSpi() {
            return new String[0];
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            return new RegistryPreferences(this, name, hive);
        }

        @Override
        protected void syncSpi() {
        }

        @Override
        protected void flushSpi() {
        }
    }
}
