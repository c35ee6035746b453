package app.linkage;

/** Stand-in for the game's render manager, which knows the entity the view is drawn from. There is no game here. */
public class RenderState {
    private final Object handle;

    public RenderState(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public Entity2 getCamera() {
        throw new IllegalStateException("no game is running");
    }
}
