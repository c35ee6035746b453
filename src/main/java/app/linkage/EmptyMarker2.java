package app.linkage;

/** Marks the constructor that other classes may call; it is always passed as null. */
final class EmptyMarker2 {
    private EmptyMarker2() {
    }
}
