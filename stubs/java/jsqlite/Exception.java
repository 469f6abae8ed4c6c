/* Stand-in for jsqlite's checked exception (see Database). */
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
