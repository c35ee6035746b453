/*
 * An unchecked exception whose three constructors take nothing, a message or a cause.
 */
package app.linkage;

public class GuardException extends RuntimeException {
    public GuardException() {
    }

    public GuardException(String message) {
        super(message);
    }

    public GuardException(Throwable cause) {
        super(cause);
    }
}
