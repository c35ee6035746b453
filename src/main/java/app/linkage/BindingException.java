/*
 * Unchecked exception, so callers need no throws clause; it takes an optional message or cause.
 */
package app.linkage;

public class BindingException extends RuntimeException {
    public BindingException() {
    }

    public BindingException(String message) {
        super(message);
    }

    public BindingException(Throwable cause) {
        super(cause);
    }
}
