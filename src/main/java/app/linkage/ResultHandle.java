/*
 * Wraps a handle and looks up a BlockPos through the context's comparison accessor, wrapping the
 * result as a PlainHandle.
 */
package app.linkage;

public class ResultHandle extends LinkFlags {
    public PlainHandle query(BlockPos coords) {
        return new PlainHandle(AppContext2.getInstance().comparison.lookup(handle, coords.getHandle()));
    }

    public ResultHandle(Object handle) {
        super(handle);
    }
}
