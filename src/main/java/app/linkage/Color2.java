/*
 * A mutable RGBA colour held as floats nominally between 0 and 1. It is built from floats, from
 * another colour or from a packed int, read back as 0 to 255 integers, and made the current OpenGL
 * colour by apply.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class Color2 {
    public static final Color2 WHITE = new Color2(1f, 1f, 1f, 1f);
    public static final Color2 BLACK = new Color2(0f, 0f, 0f, 1f);

    public float red;
    public float green;
    public float blue;
    public float alpha = 1f;

    public Color2(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public Color2(Color2 other) {
        this(other.red, other.green, other.blue, other.alpha);
    }

    /** Packed 0xAARRGGBB; an alpha byte of 0 counts as opaque. */
    public Color2(int argb) {
        // The unsigned shift keeps the alpha byte in 0 to 255 even with the top bit set:
        // 0x80FF0000 gives red 1 and alpha 128/255.
        int a = argb >>> 24;
        red = (argb >> 16 & 0xFF) / 255f;
        green = (argb >> 8 & 0xFF) / 255f;
        blue = (argb & 0xFF) / 255f;
        alpha = (a == 0 ? 255 : a) / 255f;
    }

    public int getRed() {
        // Truncates rather than rounds, so a channel of 0.5 gives 127; the other getters do the
        // same.
        return (int) (red * 255);
    }

    public int getGreen() {
        return (int) (green * 255);
    }

    public int getBlue() {
        return (int) (blue * 255);
    }

    public int getAlpha() {
        return (int) (alpha * 255);
    }

    public void apply() {
        GL11.glColor4f(red, green, blue, alpha);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Color2)) {
            return false;
        }
        Color2 c = (Color2) other;
        return c.red == red && c.green == green && c.blue == blue && c.alpha == alpha;
    }

    @Override
    public int hashCode() {
        // Packs the truncated channels, so colours equal by equals always hash alike.
        return (getAlpha() << 24) | (getRed() << 16) | (getGreen() << 8) | getBlue();
    }
}
