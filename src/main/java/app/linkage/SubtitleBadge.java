package app.linkage;

import java.awt.Color;

/** A line of text above a tooltip, sized by its text at its own scale. */
public class SubtitleBadge {
    private final Component2 owner;
    private final String text;
    private final double size;
    private final Color color;
    private final boolean shadow;

    public SubtitleBadge(Component2 owner, String text, double size, Color color, boolean shadow) {
        this.owner = owner;
        this.text = text;
        this.size = size;
        this.color = color;
        this.shadow = shadow;
    }

    public double getWidth() {
        return owner.getTextRenderer(size).getCachedStringWidth(text);
    }

    public double getHeight() {
        return owner.getTextRenderer(size).getStringWidth(text);
    }

    public void drawAt(double x, double y) {
        TextRenderer renderer = owner.getTextRenderer(size);
        if (shadow) {
            renderer.drawShadowedString(text, x + getWidth() / 2.0, y, color);
        } else {
            renderer.drawStringPacked(text, x, y, color);
        }
    }
}
