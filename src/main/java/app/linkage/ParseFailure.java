/*
 * A checked exception whose message gets the element id appended in parentheses. For example, "bad
 * path" with id "p1" becomes "bad path (p1)". The id is also kept on its own.
 */
package app.linkage;

public class ParseFailure extends Exception {
    private final String elementId;

    public ParseFailure(String elementId, String message, Throwable cause) {
        super(message + " (" + elementId + ")", cause);
        this.elementId = elementId;
    }

    public String getElementId() {
        return elementId;
    }
}
