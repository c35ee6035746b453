package app.linkage;

/** Stand-in for a weapon or tool item of the game and the damage it deals. There is no game here. */
public class FloatNode {
    private final Object handle;

    public FloatNode(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public float getFloatA() {
        throw new IllegalStateException("no game is running");
    }

    public float getFloatB() {
        throw new IllegalStateException("no game is running");
    }

    public Object getFloatBox() {
        throw new IllegalStateException("no game is running");
    }

    /** The material the item is made of. */
    public GlScalarHolder build() {
        throw new IllegalStateException("no game is running");
    }
}
