package app.linkage;

/** A data set that {@link ApiClient2#execute} stores on the profile server. */
public interface Configurable {
}
