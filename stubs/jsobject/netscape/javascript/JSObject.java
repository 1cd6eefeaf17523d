/*
 * Stand-in for the browser window as an applet sees it (stubs/: no browser with an applet
 * plug-in exists here). Compiled as a patch of module jdk.jsobject. Every eval and call the
 * applet makes is printed as one "JS ..." line (a non-string argument with its public fields, see describe)
 * and kept, so that the page host can wait until the page receives a named call.
 */
package netscape.javascript;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JSObject {
    private static final JSObject WINDOW = new JSObject();
    private static final List<String[]> RECEIVED = new ArrayList<>();

    public static JSObject getWindow(Object applet) {
        return WINDOW;
    }

    public Object eval(String script) {
        receive(script.contains("(") ? script.substring(0, script.indexOf('(')).trim() : script, "eval " + script);
        return null;
    }

    public Object call(String name, Object[] args) {
        StringBuilder sb = new StringBuilder("call " + name + "(");
        for (int i = 0; args != null && i < args.length; i++)
            sb.append(i > 0 ? ", " : "").append(describe(args[i]));
        receive(name, sb.append(")").toString());
        return null;
    }

    /**
     * Waits until the page has received a call or eval of the named function (one not yet waited
     * for); returns the printed line without its "JS " prefix, or null on timeout.
     */
    public static String waitFor(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (RECEIVED) {
            while (true) {
                for (int i = 0; i < RECEIVED.size(); i++)
                    if (RECEIVED.get(i)[0].equals(name))
                        return RECEIVED.remove(i)[1];
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                RECEIVED.wait(left);
            }
        }
    }

    private static void receive(String name, String line) {
        System.out.println("JS " + line);
        synchronized (RECEIVED) {
            RECEIVED.add(new String[] { name, line });
            RECEIVED.notifyAll();
        }
    }

    /**
     * A value as the page sees it: strings quoted; an object as its public fields, leaving out those
     * still equal to a new object's (m_iStatus, a ClientStatus's result code, is always shown).
     */
    public static String describe(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
            return o instanceof String ? "\"" + o + "\"" : String.valueOf(o);
        Object fresh = null;
        try {
            fresh = o.getClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no public constructor without arguments: every field is shown
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName() + "{");
        String sep = "";
        for (Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                Object v = f.get(o);
                if (fresh != null && !f.getName().equals("m_iStatus") && Objects.equals(v, f.get(fresh)))
                    continue;
                sb.append(sep).append(f.getName()).append('=').append(v);
                sep = ", ";
            } catch (IllegalAccessException e) {
                // a field that cannot be read is left out
            }
        }
        return sb.append('}').toString();
    }
}
