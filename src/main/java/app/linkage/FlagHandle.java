/*
 * Wraps a handle whose enabled flag is read through ReflectiveLinker29 with the context's
 * styledRecord.
 */
package app.linkage;

public class FlagHandle extends LinkFlags {
    public FlagHandle(Object handle) {
        super(handle);
    }

    public boolean isEnabled() {
        return ReflectiveLinker29.checkFlagFor(AppContext2.getInstance().styledRecord, handle);
    }
}
