/*
 * A checked exception built from either a message or a cause.
 */
package app.linkage;

public class AnalysisException extends Exception {
    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(Throwable cause) {
        super(cause);
    }
}
