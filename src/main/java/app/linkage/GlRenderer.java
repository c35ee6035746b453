/*
 * Maps the DisplayControl calls onto a GlContext taken from RendererRegistry once, when the object
 * is built. reset begins a primitive, setBounds sets the colour, setSize emits a vertex and apply
 * ends the primitive, so a drawing runs reset, then setSize per point, then apply.
 */
package app.linkage;

public class GlRenderer implements DisplayControl {
    private GlContext renderer = RendererRegistry.getRenderer();

    @Override
    public void setOpacity(float opacity) {
        this.renderer.lineWidth(opacity);
    }

    @Override
    public void apply() {
        this.renderer.end();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void reset() {
        this.renderer.begin(3);
    }

    /**
     * Visibility is ignored here, and isActive always reports true.
     */
    @Override
    public void setVisible(boolean v) {
    }

    @Override
    public void setBounds(float x, float y, float w, float h) {
        this.renderer.color(x, y, w, h);
    }

    @Override
    public void setSize(float width, float height) {
        this.renderer.vertex(width, height);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // 2848 is the GL line smoothing capability
        if (enabled) {
            this.renderer.enable(2848);
            return;
        }
        this.renderer.disable(2848);
    }
}
