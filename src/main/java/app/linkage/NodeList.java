package app.linkage;

/** Stand-in for an item kind of the game read for what a stack of it carries: its name, its effects and its enchantments. There is no game here. */
public class NodeList {
    private final Object handle;

    public NodeList(Object handle) {
        this.handle = handle;
    }

    public NodeList(ClassFilter2 item) {
        this(item.get());
    }

    public Object getHandle() {
        return this.handle;
    }

    public String getDisplayName(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public java.util.List<GlDepthHolder> getEffects(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public java.util.List<GlDepthHolder> loadChildWrappers(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    public java.util.List<Object> loadChildren(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the stack is of the thrown kind. */
    public static boolean isInverted(ValueHandle stack) {
        throw new IllegalStateException("no game is running");
    }
}
