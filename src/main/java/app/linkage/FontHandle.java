package app.linkage;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.lwjgl.opengl.GL11;

/**
 * A font drawn from glyph images: each glyph is painted once by the effects into its own texture,
 * and strings are laid out with the font's own advances and kerning.
 */
public class FontHandle {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    private final Font font;
    private final int ascent;
    private final List effects = new ArrayList();
    private final List<Character> queued = new ArrayList<>();
    private final Map<Integer, Glyph> glyphs = new HashMap<>();

    private static class Glyph {
        final Rectangle bounds;
        final Texture texture;

        Glyph(Rectangle bounds, Texture texture) {
            this.bounds = bounds;
            this.texture = texture;
        }
    }

    public FontHandle(Font font) {
        this.font = font;
        this.ascent = (int) Math.ceil(font.getLineMetrics("A", CONTEXT).getAscent());
    }

    /** Drops the glyph held in the given slot, so that it is painted again when next drawn. */
    static void releaseSlot(FontHandle owner, int index) {
        owner.glyphs.remove(index);
    }

    public List getEffects() {
        return effects;
    }

    /** Queues the printable ASCII characters for loadGlyphs. */
    public void prepareGlyphs() {
        for (char c = 32; c < 127; c++) {
            queued.add(c);
        }
    }

    /** Paints every queued glyph through the effects. */
    public void loadGlyphs() {
        char[] chars = new char[queued.size()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = queued.get(i);
        }
        queued.clear();
        GlyphVector vector = font.createGlyphVector(CONTEXT, chars);
        for (int i = 0; i < vector.getNumGlyphs(); i++) {
            glyph(vector, i);
        }
    }

    private Glyph glyph(GlyphVector vector, int index) {
        int code = vector.getGlyphCode(index);
        Glyph glyph = glyphs.get(code);
        if (glyph != null) {
            return glyph;
        }
        GlyphVector single = font.createGlyphVector(CONTEXT, new int[] {code});
        Rectangle bounds = single.getGlyphPixelBounds(0, CONTEXT, 0, 0);
        Texture texture = null;
        if (bounds.width > 0 && bounds.height > 0) {
            GlyphOutline outline = new GlyphOutline(code, bounds, single, 0, this);
            BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (Object effect : effects) {
                ((Painter2) effect).paint(image, graphics, this, outline);
            }
            graphics.dispose();
            byte[] pixels = new byte[bounds.width * bounds.height * 4];
            for (int y = 0; y < bounds.height; y++) {
                for (int x = 0; x < bounds.width; x++) {
                    int argb = image.getRGB(x, y);
                    int i = (y * bounds.width + x) * 4;
                    pixels[i] = (byte) (argb >> 16);
                    pixels[i + 1] = (byte) (argb >> 8);
                    pixels[i + 2] = (byte) argb;
                    pixels[i + 3] = (byte) (argb >>> 24);
                }
            }
            texture = new Texture(bounds.width, bounds.height, pixels, GL11.GL_NEAREST);
        }
        glyph = new Glyph(bounds, texture);
        glyphs.put(code, glyph);
        return glyph;
    }

    private GlyphVector layout(String text) {
        char[] chars = text.toCharArray();
        return font.layoutGlyphVector(CONTEXT, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);
    }

    /** The advance of the whole string in pixels, rounded up. */
    public int getWidth(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        GlyphVector vector = layout(text);
        return (int) Math.ceil(vector.getGlyphPosition(vector.getNumGlyphs()).getX());
    }

    /** From the top of the line down to the lowest pixel any glyph of the string reaches. */
    public int getHeight(String text) {
        GlyphVector vector = layout(text);
        int height = 0;
        for (int i = 0; i < vector.getNumGlyphs(); i++) {
            Rectangle bounds = vector.getGlyphPixelBounds(i, CONTEXT, 0, ascent);
            if (bounds.height > 0) {
                height = Math.max(height, bounds.y + bounds.height);
            }
        }
        return height;
    }

    public void drawString(float x, float y, String text, Color2 color) {
        GlyphVector vector = layout(text);
        color.apply();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        for (int i = 0; i < vector.getNumGlyphs(); i++) {
            Glyph glyph = glyph(vector, i);
            if (glyph.texture == null) {
                continue;
            }
            Point2D position = vector.getGlyphPosition(i);
            float left = x + (float) position.getX() + glyph.bounds.x;
            float top = y + ascent + glyph.bounds.y;
            glyph.texture.bind();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0, 0);
            GL11.glVertex2f(left, top);
            GL11.glTexCoord2f(0, 1);
            GL11.glVertex2f(left, top + glyph.bounds.height);
            GL11.glTexCoord2f(1, 1);
            GL11.glVertex2f(left + glyph.bounds.width, top + glyph.bounds.height);
            GL11.glTexCoord2f(1, 0);
            GL11.glVertex2f(left + glyph.bounds.width, top);
            GL11.glEnd();
        }
    }

    public void renderString(int x, int y, String text, Color2 color) {
        drawString(x, y, text, color);
    }
}
