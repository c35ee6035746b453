package app.linkage;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FontHandleTest {
    @Test
    void widthFollowsTheFontsAdvances() {
        FontHandle mono = new FontHandle(new Font(Font.MONOSPACED, Font.PLAIN, 20));
        assertEquals(0, mono.getWidth(""));
        assertEquals(mono.getWidth("iiii"), mono.getWidth("WWWW"));
        assertTrue(mono.getWidth("WWWW") > mono.getWidth("WW"));
        FontHandle sans = new FontHandle(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        assertTrue(sans.getWidth("iiii") < sans.getWidth("WWWW"));
    }

    @Test
    void heightReachesTheLowestPixelOfTheString() {
        FontHandle font = new FontHandle(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        assertTrue(font.getHeight("gy") > font.getHeight("ac"));
        assertEquals(font.getHeight("gy"), font.getHeight("acgy"));
    }

    @Test
    void everyVisibleGlyphIsPaintedOnceInsideItsOwnImage() {
        FontHandle font = new FontHandle(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        List<GlyphOutline> painted = new ArrayList<>();
        font.getEffects().add((Painter2) (image, graphics, owner, outline) -> {
            Rectangle bounds = outline.getBounds();
            assertEquals(bounds.width, image.getWidth());
            assertEquals(bounds.height, image.getHeight());
            Rectangle2D shape = outline.getOutline().getBounds2D();
            assertTrue(shape.getMinX() > -1 && shape.getMinY() > -1, "outline starts at the image origin");
            assertTrue(shape.getMaxX() < bounds.width + 1 && shape.getMaxY() < bounds.height + 1, "outline fits the image");
            painted.add(outline);
        });
        font.prepareGlyphs();
        font.loadGlyphs();
        assertEquals(94, painted.size());
        font.loadGlyphs();
        assertEquals(94, painted.size());
    }
}
