/*
 * Unchecked exception for a record that could not be parsed, with an optional message or cause.
 */
package app.linkage;

public class RecordParseException extends RuntimeException {
    public RecordParseException() {
    }

    public RecordParseException(String message) {
        super(message);
    }

    public RecordParseException(Throwable cause) {
        super(cause);
    }
}
