/*
 * Draws a background panel in one of three styles, chosen at draw time by the enabled3 flag and by
 * whether a shadow color is set. The constructor fixes the size and hides the child manager's
 * chrome, and the content, tick, event and layout hooks do nothing, so drawBorder holds the
 * behavior. A static initialized flag is shared by every instance and is set when the class loads.
 */
package app.linkage;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public class ShadowPainter extends ScrollPanel {
    private float shadowWidth = 1.5f;
    /**
     * Shared by all instances; the static block sets it to true at class load, and afterwards only
     * setInitialized changes it.
     */
    private static boolean initialized = false;
    /**
     * Selects the rounded-segment style in drawBorder; it is read and written through isEnabled2
     * and setEnabled2.
     */
    private boolean enabled3 = true;
    /**
     * Read only by the bordered-rectangle branch of drawBorder.
     */
    private float scale = 1f;
    /**
     * Null means no glow in the rounded style and a plain filled rectangle otherwise.
     */
    private @Nullable Color shadowColor = null;

    static {
        if (!ShadowPainter.isInitialized()) {
            ShadowPainter.setInitialized(true);
        }
    }

    public ShadowPainter(double width, double height) {
        this.setWidth(width);
        this.setHeight(height);
        var manager = this.getChildManager();
        // Turns off header, footer, scroll bar, border and the manager's own shadow, so drawBorder
        // paints the panel's look.
        manager.setShowHeader(false);
        manager.setShowFooter(false);
        manager.setShowScrollBar(false);
        manager.setShowBorder(false);
        manager.setShowShadow(false);
    }

    @Override
    public void updateContent() {
    }

    @Override
    public void onTick() {
    }

    @Override
    public void onEvent(CallSiteLinker event) {
    }

    @Override
    public double getPreferredHeight() {
        // Returns zero whatever size the constructor set.
        return 0;
    }

    @Override
    public double getPreferredWidth() {
        return 0;
    }

    @Override
    public void onLayout() {
    }

    @Override
    public void drawBorder(boolean expanded) {
        // When expanded, the expanded height replaces getHeight() in every branch, so all styles
        // cover the same span.
        if (this.enabled3) {
            // The segment color is a fixed black at alpha 152 of 255, separate from shadowColor,
            // and whether a scroll bar exists is passed as a flag.
            RenderUtils.drawRoundedRectSegments(this.getX(), this.getY(), this.getWidth(), expanded ? this.expandedHeight : this.getHeight(), this.getHighlightColor(), this.getScrollBar() != null, this.shadowWidth, 1.0f, 8.0f, new Color(0, 0, 0, 152), this.getDepth());
            if (this.getShadowColor() != null) {
                RenderUtils.drawRoundedRectGlow(this.getX(), this.getY(), this.getWidth(), expanded ? this.expandedHeight : this.getHeight(), this.getShadowColor(), this.shadowWidth, 0.75f, 1.0f);
            }
        } else if (this.getShadowColor() != null) {
            RenderUtils.drawRectWithBorder(this.getX(), this.getY(), this.getWidth(), expanded ? this.expandedHeight : this.getHeight(), this.getScale(), this.getHighlightColor(), this.getShadowColor());
        } else {
            RenderUtils.drawFilledRectFloat(this.getX(), this.getY(), this.getWidth(), expanded ? this.expandedHeight : this.getHeight(), this.getHighlightColor());
        }
    }

    /** How the panel lays out its children. */
    public ChildManager getLayout() {
        return this.getChildManager();
    }

    public float getShadowWidth() {
        return this.shadowWidth;
    }

    public void setShadowWidth(float shadowWidth) {
        this.shadowWidth = shadowWidth;
    }

    public boolean isEnabled2() {
        return this.enabled3;
    }

    public void setEnabled2(boolean enabled3) {
        this.enabled3 = enabled3;
    }

    public float getScale() {
        return this.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public @Nullable Color getShadowColor() {
        return this.shadowColor;
    }

    public void setShadowColor(@Nullable Color shadowColor) {
        this.shadowColor = shadowColor;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        ShadowPainter.initialized = initialized;
    }

    /**
     * Negation of isInitialized, so it is false after class load unless setInitialized(false) is
     * called.
     */
    public static boolean isUninitialized() {
        return !ShadowPainter.isInitialized();
    }
}
