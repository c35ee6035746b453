/*
 * Wraps a message, and optionally a cause, by passing both to BaseException.
 */
package app.linkage;

public class ResolveException extends BaseException {
    public ResolveException(String trans) {
        super(trans);
    }

    public ResolveException(String trans, Throwable cause) {
        super(trans, cause);
    }

}
