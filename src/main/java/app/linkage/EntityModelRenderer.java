package app.linkage;

import java.util.List;

/** Stand-in for the game's renderer of a player model and its layers (armour, held items). There is no game here. */
public class EntityModelRenderer {
    private final Object handle;

    public EntityModelRenderer(Object handle) {
        this.handle = handle;
    }

    public Object getBinding() {
        return handle;
    }

    public boolean isReady() {
        throw new IllegalStateException("no game is running");
    }

    public List<Object> getLayers() {
        throw new IllegalStateException("no game is running");
    }

    public void setLayers(List<Object> layers) {
        throw new IllegalStateException("no game is running");
    }

    public void render(Entity2 entity, double x, double y, double z, float yaw, float partialTicks) {
        throw new IllegalStateException("no game is running");
    }
}
