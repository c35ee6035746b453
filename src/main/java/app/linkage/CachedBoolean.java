package app.linkage;

/** A flag that is worked out once and kept until it is reset. */
public class CachedBoolean {
    private boolean set;
    private boolean value;

    public boolean isSet() {
        return set;
    }

    public void set(boolean value) {
        this.value = value;
        set = true;
    }

    public boolean get() {
        return value;
    }

    public void reset() {
        set = false;
    }
}
