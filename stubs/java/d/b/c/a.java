/*
 * Stand-in for the obfuscated zip library d.b.* (zip4j 1.3.x in its shape; not served): the checked
 * zip exception (zip4j's ZipException).
 */
package d.b.c;

public class a extends Exception {
    public a(String message) {
        super(message);
    }

    public a(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
