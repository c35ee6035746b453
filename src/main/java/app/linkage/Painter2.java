package app.linkage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** An effect that paints a glyph's image while a font builds it. */
public interface Painter2 {
    void paint(BufferedImage image, Graphics2D graphics, FontHandle font, GlyphOutline outline);
}
