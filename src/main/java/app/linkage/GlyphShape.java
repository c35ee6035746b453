/*
 * Glyph outline that also keeps the font handle it came from and always reports itself missing;
 * its other arguments pass unchanged to GlyphOutline.
 */
package app.linkage;

import java.awt.Rectangle;
import java.awt.font.GlyphVector;

class GlyphShape
extends GlyphOutline {
    final FontHandle source;

    GlyphShape(FontHandle fontHandle, int glyphCode, Rectangle bounds, GlyphVector glyphVector, int glyphIndex, FontHandle parentFont) {
        super(glyphCode, bounds, glyphVector, glyphIndex, parentFont);
        this.source = fontHandle;
    }

    @Override
    public boolean isMissing() {
        return true;
    }
}
