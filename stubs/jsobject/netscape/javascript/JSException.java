/*
 * Stand-in for the browser's netscape.javascript.JSException (stubs/: no browser here).
 * Compiled as a patch of module jdk.jsobject.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String s) {
        super(s);
    }
}
