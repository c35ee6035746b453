package app.linkage;

/** Stand-in for the attribute modifiers of a stack of the game. There is no game here. */
public class EntityGroup {
    private final Object handle;

    public EntityGroup(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public int getCount() {
        throw new IllegalStateException("no game is running");
    }

    public java.util.Collection<Object> getMembers() {
        throw new IllegalStateException("no game is running");
    }
}
