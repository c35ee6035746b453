/*
 * Another unchecked exception whose no-argument, message and cause constructors pass straight to
 * RuntimeException.
 */
package app.linkage;

public class ResultException extends RuntimeException {
    public ResultException() {
    }

    public ResultException(String message) {
        super(message);
    }

    public ResultException(Throwable cause) {
        super(cause);
    }
}
