package app.linkage;

import java.awt.Color;

/** The image drawing of {@link Notifications} under the names the widgets call it by. */
public final class TextureDraw extends Notifications {
    private TextureDraw() {
    }

    public static void drawIcon(Color color, float x, float y, String name, float scale) {
        drawTextScaled(color, x, y, name, scale);
    }

    public static void drawString(Color color, float x, float y, String name, float scale) {
        drawTextScaled(color, x, y, name, scale);
    }

    public static void drawTexture(Color color, float x, float y, String name, float scale, boolean shadow) {
        drawTextureScaled(color, x, y, name, scale, shadow);
    }
}
