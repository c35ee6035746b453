package app.linkage;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/** Holds the fonts the add-on draws its text with. */
public class Monitor {
    /** The font size that draws at the game's own text size; a scale multiplies it. */
    private static final int BASE_SIZE = 16;

    private final Map<String, TextRenderer> renderers = new HashMap<>();

    public void start() {
    }

    /** The text renderer at the given scale of the normal text size, bold or regular; made once and kept. */
    public TextRenderer getFont(double scale, boolean bold) {
        return getTextRenderer((int) Math.round(BASE_SIZE * scale), bold);
    }

    public TextRenderer getTextRenderer(int size, boolean bold) {
        return renderers.computeIfAbsent(size + (bold ? "b" : ""),
                key -> new TextRenderer(bold ? Font.SANS_SERIF + ".bold" : Font.SANS_SERIF, Math.max(1, size)));
    }

    public TextRenderer getFont(double scale) {
        return getFont(scale, false);
    }

    public TextRenderer getRenderer(double scale, boolean bold) {
        return getFont(scale, bold);
    }

    public TextRenderer getRenderer(double scale) {
        return getFont(scale, false);
    }

    public TextRenderer getScaledRenderer(double scale, boolean bold) {
        return getFont(scale, bold);
    }

    public TextRenderer getAltRenderer(double scale, boolean bold) {
        return getFont(scale, bold);
    }

    public TextRenderer scale(double scale) {
        return getFont(scale, false);
    }

    public TextRenderer setTranslateEnabled(boolean bold) {
        return getFont(1.0, bold);
    }

    /** A language's text renderer at a raw size; symbolic texts take the font that holds the symbols. */
    public TextRenderer createRenderer(Edition kind, float size, boolean symbolic) {
        int px = Math.max(1, Math.round(size));
        return renderers.computeIfAbsent(kind + ":" + px + (symbolic ? "s" : ""),
                key -> new TextRenderer(symbolic ? Font.DIALOG : Font.SANS_SERIF, px));
    }
}
