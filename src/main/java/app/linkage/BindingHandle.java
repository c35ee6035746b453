/*
 * Wraps an opaque linked object: fromKeys asks the context's reflectiveLinker13 to link two
 * wrapped handles, and getKey decodes the held handle back into an Entity2.
 */
package app.linkage;

public class BindingHandle extends Node2 {
    public BindingHandle(Object handle) {
        super(handle);
    }
    public static BindingHandle fromKeys(Entity2 screen, Vec32 textRenderer) {
        return new BindingHandle(AppContext2.getInstance().reflectiveLinker13.link(screen.getHandle(), textRenderer.getHandle()));

    }

    public Entity2 getKey() {
        return new Entity2(AppContext2.getInstance().reflectiveLinker13.decodeKey(handle));
    }
}
