package app.linkage;

/** A panel was shown or hidden. */
public interface Event4 {
}
