/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package app.linkage;

public class VisitException extends Exception {
    public VisitException(String message) {
        super(message);
    }

    public VisitException(Throwable cause) {
        super(cause);
    }
}
