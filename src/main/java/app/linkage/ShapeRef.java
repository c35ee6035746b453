package app.linkage;

/** The sound source an event refers to. */
public final class ShapeRef {
    private final ShapeSource source;

    private ShapeRef(ShapeSource source) {
        this.source = source;
    }

    public static ShapeRef of(ShapeSource source) {
        return new ShapeRef(source);
    }

    public ShapeSource getSource() {
        return source;
    }
}
