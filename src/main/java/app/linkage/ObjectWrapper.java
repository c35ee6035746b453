/*
 * Holds a single value by passing it to the BaseWrapper constructor.
 */
package app.linkage;

public class ObjectWrapper extends BaseWrapper {
    public ObjectWrapper(Object value) {
        super(value);
    }
}
