/*
 * Wraps a handle and reads indexed elements through the context's methodLinker5, returning them
 * unwrapped.
 */
package app.linkage;

public class IndexHandle extends ObjectMap {
    public IndexHandle(Object handle) {
        super(handle);
    }

    public Object getElement(int i) {
        return AppContext2.getInstance().methodLinker5.lookupAt(handle, i);
    }
}
