/*
 * An unchecked exception with the three usual constructors: none, a message, or a cause.
 */
package app.linkage;

public class RenderException extends RuntimeException {
    public RenderException() {
    }

    public RenderException(String message) {
        super(message);
    }

    public RenderException(Throwable cause) {
        super(cause);
    }
}
