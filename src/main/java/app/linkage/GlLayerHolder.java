package app.linkage;

/**
 * Stand-in for the game's use-entity packet: its action, the entity it names and the point it hits.
 * There is no game here to read it.
 */
public class GlLayerHolder {
    private final Object handle;

    public GlLayerHolder(Object handle) {
        this.handle = handle;
    }

    public GlAccessHolder getAccess() {
        throw new IllegalStateException("no game is running");
    }

    public GlAccessHolder getLayer() {
        return this.getAccess();
    }

    public Vec32 getTarget() {
        throw new IllegalStateException("no game is running");
    }

    public Entity2 getEntity(Object world) {
        throw new IllegalStateException("no game is running");
    }

    public Entity2 apply(Object world) {
        return this.getEntity(world);
    }
}
