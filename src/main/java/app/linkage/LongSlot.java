/*
 * getSize reads a long for this handle from the shared longSlots object on each call.
 */
package app.linkage;

public class LongSlot extends FeatureFlags {
    public long getSize() {
        return AppContext2.instance().longSlots.readLong(handle);
    }

    public LongSlot(Object handle) {
        super(handle);
    }
}
