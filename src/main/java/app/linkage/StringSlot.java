/*
 * Reads a string for a handle through DynamicLinker18 on the shared stringSlots object.
 */
package app.linkage;

public class StringSlot extends FeatureFlags {
    public StringSlot(Object handle) {
        super(handle);
    }

    public String readString() {
        try {
            // The cached value picks the reader: 35 or above uses readString and anything lower
            // uses readStringLegacy; a RenderException passes through unchanged.
            return Config3.getCachedValue() >= 35 ? DynamicLinker18.readString(AppContext2.instance().stringSlots, handle) : DynamicLinker18.readStringLegacy(AppContext2.instance().stringSlots, handle);
        } catch (RenderException ex) {
            throw rethrow(ex);
        }
    }
    private static RenderException rethrow(RenderException ex) { return ex; }
}
