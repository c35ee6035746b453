/*
 * Adds no behaviour of its own and only passes its handle to the FontRef constructor.
 */
package app.linkage;

public class WrapperHandle extends FontRef {

    public WrapperHandle(Object handle) {
        super(handle);
    }
}
