/*
 * Wraps an opaque handle and offers font drawing, measuring and height calls. Every method ends by
 * throwing IllegalStateException, either directly or by passing to a method that does. glyphWidth
 * passes to getStringWidth, the four-int draw to the four-int drawText, and the StringKey draw to
 * the StringKey drawText. Callers that may run without a live game must therefore expect the
 * exception from any call here, including the pure measuring ones.
 */
package app.linkage;

import java.awt.Color;

/** Stand-in for the game's own font renderer. There is no game here to draw with. */
public class TextRenderer3 {
    private final Object handle;

    public TextRenderer3(Object handle) {
        this.handle = handle;
    }

    /**
     * This overload takes the colour as a Color, while the four-argument drawString further down
     * takes a packed int. Overload resolution picks between them by the colour argument's type.
     */
    public void drawString(String text, double x, double y, Color color) {
        throw new IllegalStateException("no game is running");
    }

    public void drawStringWithShadow(String text, double x, double y, int color) {
        throw new IllegalStateException("no game is running");
    }

    public void renderString(String text, float x, float y, int color, boolean shadow, Object matrixStack) {
        throw new IllegalStateException("no game is running");
    }

    public int getStringWidth(String text) {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Has the same result as getStringWidth, so it throws the same exception.
     */
    public int glyphWidth(String text) {
        return getStringWidth(text);
    }

    public int measureText(String text) {
        throw new IllegalStateException("no game is running");
    }

    public int drawText(String text, int x, int y, int color) {
        throw new IllegalStateException("no game is running");
    }

    public int draw(String text, int x, int y, int color) {
        // Passes its arguments unchanged to the four-int drawText, so it fails the same way that
        // method does.
        return drawText(text, x, y, color);
    }

    public int drawShadowText(String text, int x, int y, int color) {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Differs from the four-int overload only by the extra matrixStack argument.
     */
    public int drawShadowText(String text, int x, int y, int color, Object matrixStack) {
        throw new IllegalStateException("no game is running");
    }

    public void drawText(StringKey text, float x, float y, int color, boolean shadow, Object matrix, VertexArrayHolder buffers, boolean transparent, int background, int light) {
        throw new IllegalStateException("no game is running");
    }

    public void draw(StringKey text, float x, float y, int color, boolean shadow, Object matrix, VertexArrayHolder buffers, boolean transparent, int background, int light) {
        // Passes every argument unchanged to the StringKey drawText, which throws.
        drawText(text, x, y, color, shadow, matrix, buffers, transparent, background, light);
    }

    public void drawText(String text, double x, double y, Color color, Object matrixStack) {
        throw new IllegalStateException("no game is running");
    }

    public void drawText(String text, double x, double y, int color, Object matrixStack) {
        throw new IllegalStateException("no game is running");
    }

    public void drawString(String text, double x, double y, int color) {
        throw new IllegalStateException("no game is running");
    }

    public int fontHeight() {
        throw new IllegalStateException("no game is running");
    }
}
