package app.linkage;

public class FeatureFlags extends LinkFlags {
    public FeatureFlags(Object handle) {
        super(handle);
    }
}
