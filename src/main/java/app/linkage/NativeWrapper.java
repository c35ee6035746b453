/*
 * Holds a handle through FeatureFlags and adds no behaviour of its own.
 */
package app.linkage;

public class NativeWrapper extends FeatureFlags {
    public NativeWrapper(Object handle) {
        super(handle);
    }
}
