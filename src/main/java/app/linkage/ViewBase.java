/*
 * Abstract panel built by passing 104.0 and 130.0 to ShadowPainter. Each update runs
 * layoutContent, then ShadowPainter's update, then paintOverlay, which by default only calls the
 * empty drawCountdown.
 */
package app.linkage;

public abstract class ViewBase extends ShadowPainter {

    public ViewBase() {
        super(104.0, 130.0);
    }

    public abstract void layoutContent();

    @Override
    public void update() {
        layoutContent();
        super.update();
        paintOverlay();
    }

    public void paintOverlay() {
        drawCountdown();
    }

    public void drawCountdown() {
    }

    public TextRenderer font(double scale) {
        return getFont(scale);
    }

    /**
     * Same as font: both return getFont(scale).
     */
    public TextRenderer renderer(double scale) {
        return getFont(scale);
    }
}
