package app.linkage;

import java.awt.Color;

/** Colour arithmetic for the widgets: alpha, brightness, contrast, blending and packing. */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp(alpha));
    }

    public static Color a(Color color, int alpha) {
        return withAlpha(color, alpha);
    }

    public static int toArgb(int red, int green, int blue, int alpha) {
        return (clamp(alpha) << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    /** An opaque grey of the given level, packed. */
    public static int color(int level) {
        return toArgb(level, level, level, 255);
    }

    public static Color defaultColor() {
        return Color.WHITE;
    }

    public static Color fromHsb(float hue, float saturation, float brightness) {
        return Color.getHSBColor(hue, saturation, brightness);
    }

    /** Each channel raised by the amount (lowered when negative), alpha kept. */
    public static Color adjust(Color color, int amount) {
        return new Color(clamp(color.getRed() + amount), clamp(color.getGreen() + amount),
                clamp(color.getBlue() + amount), color.getAlpha());
    }

    public static Color adjust(Color color, double amount) {
        return adjust(color, (int) amount);
    }

    public static Color brighten(Color color, double amount) {
        return adjust(color, (int) amount);
    }

    /** A grey that reads on the given background: the dark level on light colours, else the light level. */
    public static Color contrast(Color background, int dark, int light) {
        return adjust(background, dark, light, false);
    }

    public static Color adjust(Color background, int dark, int light, boolean keepAlpha) {
        double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
        int level = luminance > 150.0 ? dark : light;
        return new Color(level, level, level, keepAlpha ? background.getAlpha() : 255);
    }

    /** The colour the given share of the way from one colour to the other, alpha included. */
    public static Color blend(Color from, Color to, double share) {
        double t = Math.max(0.0, Math.min(1.0, share));
        return new Color(mix(from.getRed(), to.getRed(), t), mix(from.getGreen(), to.getGreen(), t),
                mix(from.getBlue(), to.getBlue(), t), mix(from.getAlpha(), to.getAlpha(), t));
    }

    private static int mix(int from, int to, double t) {
        return clamp((int) Math.round(from + (to - from) * t));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
