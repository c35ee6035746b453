package app.linkage;

/** Passed to the constructor of a {@link DefineHook} so that only its own subclasses can make one. */
final class Marker7 {
}
