/*
 * An unchecked exception whose message is String.valueOf(item), which gives "null" for null.
 */
package app.linkage;

public class UnsupportedItemException extends RuntimeException {
    public UnsupportedItemException(Object item) {
        super(String.valueOf(item));
    }
}
