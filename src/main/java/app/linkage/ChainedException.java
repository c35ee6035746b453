/*
 * Checked exception built from either a message or a cause.
 */
package app.linkage;

public class ChainedException extends Exception {
    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(Throwable cause) {
        super(cause);
    }
}
