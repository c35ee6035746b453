package app.linkage;

public class Registry2 {
    private static final Registry2 INSTANCE = new Registry2();

    public static Registry2 getInstance() {
        return INSTANCE;
    }

    private final Runtime runtime = new Runtime();

    public Runtime getRuntime() {
        return runtime;
    }

    public static Registry2 load() {
        return INSTANCE;
    }

    private final java.util.List<SoundHandle> deferred = new java.util.ArrayList<>();

    /** Keeps a sound that is loaded when it is first needed. */
    public void register(SoundHandle sound) {
        deferred.add(sound);
    }
}
