/*
 * Wraps a handle and asks the context's linkedFieldAccessor whether a two-coordinate position is
 * mapped.
 */
package app.linkage;

public class MappingHandle extends LinkFlags {
    public MappingHandle(Object handle) {
        super(handle);
    }

    public boolean isMapped(int x, int y) {
        return AppContext2.getInstance().linkedFieldAccessor.isMappedAt(handle, x, y);
    }
}
