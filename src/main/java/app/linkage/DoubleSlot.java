/*
 * Wraps a handle and forwards each read, reset and clear call to ReflectiveLinker27, passing the
 * doubleSlots object from the AppContext2 singleton together with this handle; the class keeps no
 * state beyond the handle held by FeatureFlags.
 */
package app.linkage;

public class DoubleSlot extends FeatureFlags {
    public void reset() {
        ReflectiveLinker27.reset(AppContext2.instance().doubleSlots, handle);
    }

    public double readDouble() {
        return ReflectiveLinker27.readDouble(AppContext2.instance().doubleSlots, handle);
    }

    public DoubleSlot(Object handle) {
        super(handle);
    }

    public int readInt() {
        return ReflectiveLinker27.readInt(AppContext2.instance().doubleSlots, handle);
    }

    public int readCount() {
        return ReflectiveLinker27.readCount(AppContext2.instance().doubleSlots, handle);
    }

    public void clear() {
        ReflectiveLinker27.clear(AppContext2.instance().doubleSlots, handle);
    }

    public double readDoubleLimit() {
        return ReflectiveLinker27.readDoubleLimit(AppContext2.instance().doubleSlots, handle);
    }
}
