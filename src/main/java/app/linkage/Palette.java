/*
 * Shared java.awt.Color constants for the interface. Twenty-one base colours are built from RGB or
 * RGBA values. Many aliases, and a few static getters, hand out those same objects under role
 * names. Two float scale factors are also kept here.
 */
package app.linkage;

import java.awt.Color;

public final class Palette {

    /**
     * The fourth Color argument is alpha out of 255. At 225, the background is slightly
     * see-through, and the surfaces below it at 235 a little less so.
     */
    public static final Color BACKGROUND = new Color(18, 18, 22, 225);
    public static final Color SURFACE = new Color(30, 30, 36, 235);
    public static final Color SURFACE_ALT = new Color(40, 40, 48, 235);
    public static final Color HOVER_FILL = new Color(52, 52, 62, 235);
    /**
     * A Color made without an alpha argument is opaque, so the border and text colours draw fully
     * solid.
     */
    public static final Color BORDER = new Color(62, 62, 72);
    public static final Color SHADOW = new Color(0, 0, 0, 110);
    public static final Color TEXT = new Color(236, 236, 240);
    public static final Color TEXT_HOVER = Color.WHITE;
    public static final Color MUTED_TEXT = new Color(150, 150, 158);
    public static final Color TEXT_DIM = new Color(100, 100, 108);
    public static final Color ACCENT = new Color(64, 140, 255);
    public static final Color ACCENT_HOVER = new Color(98, 162, 255);
    public static final Color ACCENT_PRESSED = new Color(44, 112, 214);
    public static final Color ACCENT_ALT = new Color(120, 92, 255);
    public static final Color POSITIVE = new Color(80, 200, 110);
    public static final Color NEGATIVE = new Color(232, 80, 80);
    public static final Color DANGER_HOVER = new Color(245, 110, 110);
    public static final Color NEUTRAL = new Color(230, 190, 70);
    /**
     * HIGHLIGHT is white at alpha 60, a faint wash over whatever lies beneath, and CLEAR is fully
     * transparent black.
     */
    public static final Color HIGHLIGHT = new Color(255, 255, 255, 60);
    public static final Color OVERLAY = new Color(0, 0, 0, 130);
    public static final Color CLEAR = new Color(0, 0, 0, 0);

    /**
     * Each alias refers to the same Color instance as its base, so == holds between them. To
     * change one role alone, that role needs its own constant instead of a changed base.
     */
    public static final Color PRIMARY = ACCENT, SECONDARY = MUTED_TEXT, DEFAULT = TEXT, FOREGROUND = TEXT,
            LABEL = TEXT, LABEL_COLOR = TEXT, LABEL_TEXT = TEXT, TEXT_COLOR = TEXT, TITLE = TEXT, HEADER = TEXT,
            SECONDARY_TEXT = MUTED_TEXT, TEXT_SECONDARY = MUTED_TEXT, ICON = TEXT, ICON_COLOR = TEXT,
            ACCENT_BORDER = ACCENT, ACCENT_BORDER_HOVER = ACCENT_HOVER, INDICATOR = ACCENT, LINK = ACCENT,
            TOGGLE = ACCENT, KNOB = TEXT, TRACK = BORDER, POSITIONER = ACCENT, GRADIENT_START = ACCENT,
            GRADIENT_END = ACCENT_ALT, DANGER = NEGATIVE, BASE = BACKGROUND, BODY = BACKGROUND,
            PANEL = SURFACE, PANEL_BACKGROUND = SURFACE, SECTION = SURFACE_ALT, BUTTON_BACKGROUND = SURFACE_ALT,
            BUTTON_FILL = SURFACE_ALT, FRAME = BORDER, OUTLINE = BORDER, DIVIDER = BORDER, SEPARATOR = BORDER;

    /**
     * These lower-case aliases also share base instances. For example, upArrow is POSITIVE and
     * downArrow is NEGATIVE, while levelOne, levelTwo and levelThree run POSITIVE, NEUTRAL,
     * NEGATIVE.
     */
    public static final Color accent = ACCENT, accentAlt = ACCENT_ALT, accentColor = ACCENT, accentHover = ACCENT_HOVER,
            accentText = ACCENT, active = ACCENT, activeAccentColor = ACCENT_HOVER, activeColor = ACCENT,
            activeBackground = HOVER_FILL, activeForeground = TEXT_HOVER, activeText = TEXT_HOVER,
            activeTextColor = TEXT_HOVER, background = BACKGROUND, backgroundHighlight = HOVER_FILL, base = BACKGROUND,
            baseColor = BACKGROUND, border = BORDER, borderColor = BORDER, button = SURFACE_ALT,
            buttonColor = SURFACE_ALT, color = TEXT, defaultColor = TEXT, divider = BORDER, downArrow = NEGATIVE,
            upArrow = POSITIVE, errorColor = NEGATIVE, fill = SURFACE, foreground = TEXT, glow = ACCENT,
            groupColor = MUTED_TEXT, guide = HIGHLIGHT, highlight = HIGHLIGHT, highlightColor = HIGHLIGHT,
            highlightText = TEXT_HOVER, hover = HOVER_FILL, hoverColor = HOVER_FILL, hoveredBackground = HOVER_FILL,
            hoveredOutline = ACCENT_HOVER, iconColor = TEXT, idle = MUTED_TEXT, inactive = TEXT_DIM,
            inactiveColor = TEXT_DIM, inactiveText = MUTED_TEXT, indicator = ACCENT, inputText = TEXT,
            label = TEXT, labelColor = TEXT, levelOne = POSITIVE, levelTwo = NEUTRAL, levelThree = NEGATIVE,
            memberColor = POSITIVE, muted = MUTED_TEXT, mutedColor = MUTED_TEXT, mutedText = MUTED_TEXT,
            negative = NEGATIVE, neutral = NEUTRAL, neutralColor = NEUTRAL, outline = BORDER, outlineColor = BORDER,
            panel = SURFACE, positive = POSITIVE, positiveColor = POSITIVE, primary = ACCENT,
            primaryColor = ACCENT, primaryHover = ACCENT_HOVER, secondary = MUTED_TEXT, secondaryColor = MUTED_TEXT,
            secondaryText = MUTED_TEXT, selectedColor = ACCENT, shadowColor = SHADOW, slotBackground = SURFACE_ALT,
            surface = SURFACE, surfaceAlt = SURFACE_ALT, text = TEXT, textActive = TEXT_HOVER, textAlt = MUTED_TEXT,
            textColor = TEXT, textHover = TEXT_HOVER, tickColor = MUTED_TEXT, valueColor = ACCENT,
            rootColor = ACCENT, childColor = TEXT;

    /**
     * Short-named aliases, each again one of the base colours above.
     */
    public static final Color A = ACCENT, H = SHADOW, c = BORDER, e = ACCENT, i = TEXT, u = POSITIVE, x = ACCENT,
            z = BACKGROUND, a_3 = MUTED_TEXT;

    /**
     * SCALE is 1.0 and ICON_SCALE is 0.75. Plain floats, not colours.
     */
    public static final float SCALE = 1.0F, ICON_SCALE = 0.75F;

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its statics.
     */
    private Palette() {
    }

    /**
     * The getters return base constants. Note that getHighlight gives ACCENT_HOVER while highlight
     * gives HIGHLIGHT, and getColor gives SURFACE_ALT.
     */
    public static Color getAccent() {
        return ACCENT;
    }

    public static Color accent() {
        return ACCENT;
    }

    public static Color accentColor() {
        return ACCENT;
    }

    public static Color getColor() {
        return SURFACE_ALT;
    }

    public static Color getThemeColor() {
        return ACCENT;
    }

    public static Color getHighlight() {
        return ACCENT_HOVER;
    }

    public static Color highlight() {
        return HIGHLIGHT;
    }

    public static Color getBorderColor() {
        return BORDER;
    }

    public static Color tagColor() {
        return MUTED_TEXT;
    }
}
