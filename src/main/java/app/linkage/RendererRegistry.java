/*
 * Hands out one GlContext, made when the class loads and shared by all callers.
 */
package app.linkage;

public class RendererRegistry {
    private static final GlContext RENDERER = new GlContext();

    public static GlContext getRenderer() {
        return RENDERER;
    }
}
