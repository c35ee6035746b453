/*
 * Checked exception; the wrapping constructor keeps only "by " plus the inner exception's
 * toString, not the cause.
 */
package app.linkage;

public class LoadException extends Exception {

    private static final long serialVersionUID = 1L;
    public LoadException(String string) {
        super(string);
    }
    public LoadException(Exception ex) {
        super("by " + ex.toString());
    }
}
