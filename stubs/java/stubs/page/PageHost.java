/*
 * Stand-in for the web page and the browser's applet plug-in (stubs/: no browser with an applet
 * plug-in exists here). Does the browser's part and no more: creates the named applet with its
 * parameters through an AppletStub, calls init() and start(), runs the page-script lines of a file,
 * then calls stop() and destroy(). What the applet sends to the page is printed by the window
 * stand-in netscape.javascript.JSObject as "JS ..." lines.
 *
 *   bin/run stubs.page.PageHost <applet class> <script file> [name=value applet parameters]
 *
 * Script lines (blank lines and lines starting with # are skipped):
 *   method arg...             calls a public method of the applet; prints "method -> return value"
 *   a.b arg...                calls a() with no arguments, then b(args) on what it returns
 *   name = method arg...      the same, keeping the return value; "$name" in a later argument uses it
 *                             (else the page parameter name), "$name.b arg..." calls b on it
 *   wait function [seconds] [text]
 *                             waits (default 30 s) until the page receives a call of that function
 *                             (whose printed line contains text, when given)
 *   choose [path]             approves path in the file chooser dialog now showing (cancels it
 *                             without a path), as a user would
 *   set field value           assigns a public field of the applet, as page script can
 *                             (e.g. "set m_bUsePureHttpProtocol true"); prints "field -> value"
 * Arguments are separated by spaces; "..." quotes one with spaces, \n \t \\ \" inside quotes;
 * null is a null object. Each is converted to the method's parameter type. The exit code is 1 when
 * a call threw or a wait timed out.
 */
package stubs.page;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import netscape.javascript.JSObject;

public class PageHost implements AppletStub {
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, Object> vars = new HashMap<>();
    private final URL documentBase;
    private Applet applet;
    private boolean active;
    private boolean failed;

    PageHost(Path script) throws Exception {
        documentBase = script.toUri().toURL();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PageHost <applet class> <script file> [name=value ...]");
            System.exit(2);
        }
        PageHost host = new PageHost(Path.of(args[1]).toAbsolutePath());
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            host.params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
        }
        boolean ok = host.run(args[0], Files.readAllLines(Path.of(args[1])));
        System.exit(ok ? 0 : 1);
    }

    /** Loads the page: the applet's life with the script lines between start() and stop(). */
    boolean run(String appletClass, List<String> lines) throws Exception {
        applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        System.out.println("page: init");
        applet.init();
        System.out.println("page: start");
        applet.start();
        active = true;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("page: " + line);
            try {
                runLine(line);
            } catch (InvocationTargetException e) {
                failed = true;
                System.out.println("page: " + line + " threw " + e.getCause());
            } catch (Exception e) {
                failed = true;
                System.out.println("page: " + e);
            }
        }
        active = false;
        System.out.println("page: stop");
        applet.stop();
        System.out.println("page: destroy");
        applet.destroy();
        return !failed;
    }

    private void runLine(String line) throws Exception {
        List<String> words = split(line);
        String var = null;
        if (words.size() > 2 && words.get(1).equals("=")) {
            var = words.get(0);
            words = words.subList(2, words.size());
        }
        String name = words.get(0);
        List<String> args = words.subList(1, words.size());
        if (name.equals("wait")) {
            long end = System.currentTimeMillis() + 1000 * (args.size() > 1 ? Long.parseLong(args.get(1)) : 30);
            String got;
            do
                got = JSObject.waitFor(args.get(0), Math.max(1, end - System.currentTimeMillis()));
            while (got != null && args.size() > 2 && !got.contains(args.get(2)));
            failed |= got == null;
            System.out.println("wait " + args.get(0) + " -> " + (got != null ? "received" : "timed out"));
        } else if (name.equals("choose")) {
            choose(args.isEmpty() ? null : new File(args.get(0)).getAbsoluteFile());
        } else if (name.equals("set")) {
            Field field = applet.getClass().getField(args.get(0));
            field.set(applet, convert(args.get(1), field.getType()));
            System.out.println(args.get(0) + " -> " + JSObject.describe(field.get(applet)));
        } else {
            Object target = applet;
            String[] chain = name.split("\\.");
            for (int i = 0; i < chain.length - 1; i++)
                target = i == 0 && chain[0].startsWith("$") ? vars.get(chain[0].substring(1)) : invoke(target, chain[i], List.of());
            Object result = invoke(target, chain[chain.length - 1], args);
            if (var != null)
                vars.put(var, result);
            System.out.println(name + " -> " + JSObject.describe(result));
        }
    }

    /** Calls the public method of that name whose parameters the arguments convert to. */
    private Object invoke(Object target, String name, List<String> args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size())
                continue;
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++)
                    values[i] = convert(args.get(i), m.getParameterTypes()[i]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            return m.invoke(target, values);
        }
        throw new NoSuchMethodException(target.getClass().getSimpleName() + "." + name + " with " + args.size() + " argument(s) " + args);
    }

    private Object convert(String s, Class<?> type) {
        if (s.startsWith("$") && (vars.containsKey(s.substring(1)) || getParameter(s.substring(1)) != null))
            s = String.valueOf(vars.containsKey(s.substring(1)) ? vars.get(s.substring(1)) : getParameter(s.substring(1)));
        if (type == String.class || type == Object.class)
            return s.equals("null") ? null : s;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(s);
        if (type == long.class || type == Long.class)
            return Long.valueOf(s);
        if (type == boolean.class || type == Boolean.class) {
            if (!s.equals("true") && !s.equals("false"))
                throw new IllegalArgumentException(s);
            return Boolean.valueOf(s);
        }
        if (type == double.class || type == Double.class)
            return Double.valueOf(s);
        if (type == float.class || type == Float.class)
            return Float.valueOf(s);
        if (type == short.class || type == Short.class)
            return Short.valueOf(s);
        if (type == byte.class || type == Byte.class)
            return Byte.valueOf(s);
        if (type == char.class || type == Character.class) {
            if (s.length() != 1)
                throw new IllegalArgumentException(s);
            return s.charAt(0);
        }
        if (s.equals("null"))
            return null;
        throw new IllegalArgumentException(type.getName());
    }

    /**
     * Does what a user does in the file chooser dialog now showing (waits up to 30 s for it): picks
     * the file and presses its button; cancels the dialog when file is null.
     */
    public static void choose(File file) throws Exception {
        JFileChooser chooser = null;
        for (long end = System.currentTimeMillis() + 30000; chooser == null; Thread.sleep(100)) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("no file chooser dialog is showing");
            for (Window w : Window.getWindows())
                if (w.isShowing() && chooser == null)
                    chooser = findChooser(w);
        }
        JFileChooser c = chooser;
        EventQueue.invokeAndWait(() -> {
            if (file == null) {
                c.cancelSelection();
                return;
            }
            if (c.isMultiSelectionEnabled())
                c.setSelectedFiles(new File[] { file });
            else
                c.setSelectedFile(file);
            c.approveSelection();
        });
        System.out.println("choose -> " + (file == null ? "cancelled" : file));
    }

    private static JFileChooser findChooser(Component c) {
        if (c instanceof JFileChooser)
            return (JFileChooser) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                JFileChooser found = findChooser(child);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Splits a line at spaces; "..." is one word, with \n, \t, \\ and \" inside it. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false, word = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted && ch == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else if (ch == '"') {
                quoted = !quoted;
                word = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (word)
                    words.add(sb.toString());
                sb.setLength(0);
                word = false;
            } else {
                sb.append(ch);
                word = true;
            }
        }
        if (word)
            words.add(sb.toString());
        return words;
    }

    // AppletStub: what the browser gives the applet

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        try {
            return PageHost.class.getProtectionDomain().getCodeSource().getLocation();
        } catch (Exception e) {
            return documentBase;
        }
    }

    @Override
    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    /** The browser's side of the applet context: status text is printed; nothing else is offered. */
    @Override
    public AppletContext getAppletContext() {
        return (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] { AppletContext.class },
                (proxy, m, a) -> {
                    if (m.getName().equals("showStatus"))
                        System.out.println("page: status " + a[0]);
                    return m.getReturnType() == boolean.class ? false : null;
                });
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
