package app.linkage;

/** Where the controller's log lines go. */
public interface Logger2 {
    void log(String message);

    default void close() {
    }
}
