/*
 * Unchecked exception with the usual constructors: none, a message, or a message and a cause.
 */
package app.linkage;

public class BaseException extends RuntimeException {
    public BaseException() {
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
