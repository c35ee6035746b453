/*
 * An unchecked lookup failure, built with no detail, a message or a cause.
 */
package app.linkage;

public class LookupException extends RuntimeException {
    public LookupException() {
    }

    public LookupException(String message) {
        super(message);
    }

    public LookupException(Throwable cause) {
        super(cause);
    }
}
