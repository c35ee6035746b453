/*
 * Reads and writes float values behind a handle through ReflectiveFloatBinding2 on the shared
 * floatSlots object, with the limit read and the write gated on Config3's cached value.
 */
package app.linkage;

public class FloatSlot extends FeatureFlags {
    public float readFloat() {
        return ReflectiveFloatBinding2.readPrimaryFor(AppContext2.instance().floatSlots, handle);
    }

    public float readFloatLimit() {
        // From version 23 on the limit is fixed at 1
        try {
            // At 23 or above no binding call is made, so the limit reads 1 whatever the slot
            // holds; below 23 the secondary reader supplies it.
            return Config3.getCachedValue() >= 23 ? 1F : ReflectiveFloatBinding2.readSecondaryFor(AppContext2.instance().floatSlots, handle);
        } catch (RenderException ex) {
            throw rethrow(ex);
        }
    }

    public void writeFloat(float value) {
        // From version 23 on the value cannot be written
        try {
            // Returning here drops the value silently at 23 or above, and the caller gets no sign
            // that nothing was written.
            if (Config3.getCachedValue() >= 23) return;
        } catch (RenderException ex) {
            throw rethrow(ex);
        }
        ReflectiveFloatBinding2.writeLegacyFor(AppContext2.instance().floatSlots, handle, value);
    }

    public FloatSlot(Object handle) {
        super(handle);
    }

    public float readFloatAlt() {
        return ReflectiveFloatBinding2.readLegacyFor(AppContext2.instance().floatSlots, handle);
    }
    /**
     * Returns its argument unchanged, so each throw rethrow(ex) rethrows the same RenderException.
     */
    private static RenderException rethrow(RenderException ex) { return ex; }
}
