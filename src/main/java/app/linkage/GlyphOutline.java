package app.linkage;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;

/** One glyph of a font: its code, its pixel bounds, and its outline placed at the bounds' origin. */
public class GlyphOutline {
    private final int code;
    private final Rectangle bounds;
    private final Shape outline;

    public GlyphOutline(int code, Rectangle bounds, GlyphVector vector, int index, FontHandle font) {
        this.code = code;
        this.bounds = bounds;
        this.outline = AffineTransform.getTranslateInstance(-bounds.x, -bounds.y).createTransformedShape(vector.getGlyphOutline(index));
    }

    public int getCode() {
        return code;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public Shape getOutline() {
        return outline;
    }

    public boolean isMissing() {
        return false;
    }
}
