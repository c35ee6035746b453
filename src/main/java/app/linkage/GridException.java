/*
 * An unchecked exception whose three constructors take nothing, a message or a cause.
 */
package app.linkage;

public class GridException extends RuntimeException {
    public GridException() {
    }

    public GridException(String message) {
        super(message);
    }

    public GridException(Throwable cause) {
        super(cause);
    }
}
