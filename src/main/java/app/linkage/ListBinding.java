package app.linkage;

import java.util.List;

/**
 * Stand-in for the game's renderer of one entity kind and its layers. There is no game here, so
 * it has nothing to draw.
 */
public class ListBinding<T> {
    private final T binding;

    public ListBinding(T binding) {
        this.binding = binding;
    }

    public boolean isAvailable() {
        throw new IllegalStateException("no game is running");
    }

    public List<Object> getItems() {
        throw new IllegalStateException("no game is running");
    }

    public void setItems(List<?> items) {
        throw new IllegalStateException("no game is running");
    }

    public void render(Object entity, double x, double y, double z, double yaw, double partialTicks) {
        throw new IllegalStateException("no game is running");
    }
}
