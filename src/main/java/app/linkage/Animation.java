package app.linkage;

/** A value that moves over time towards its target; reset starts it over. */
public interface Animation<T> {
    void reset();
}
