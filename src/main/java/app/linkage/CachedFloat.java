package app.linkage;

/** A number that is worked out once and kept until it is reset. */
public class CachedFloat {
    private boolean set;
    private float value;

    public boolean isSet() {
        return set;
    }

    public void set(float value) {
        this.value = value;
        set = true;
    }

    public float get() {
        return value;
    }

    public void reset() {
        set = false;
    }
}
