package app.linkage;

/** An object whose {@link MethodHint} methods receive the events posted to the {@link Dispatcher}. */
public interface Bindings {
}
