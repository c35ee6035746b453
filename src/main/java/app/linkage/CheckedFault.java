/*
 * Checked exception built from either a message or a cause.
 */
package app.linkage;

public class CheckedFault extends Exception {
    public CheckedFault(String message) {
        super(message);
    }

    public CheckedFault(Throwable cause) {
        super(cause);
    }
}
