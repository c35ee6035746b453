package app.linkage;

/** A generated direct accessor of one game field, made by ClassLinker. */
public interface Wrapper {
}
