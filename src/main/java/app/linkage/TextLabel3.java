/*
 * Draws a string at a chosen font size, which can be uppercased, bold, centred, underlined or
 * framed by a glowing border. Draw picks the bold or regular renderer for the current size and
 * brightens the colour when the widget is available. It then uses one of three layouts: with a
 * border colour the text is centred and outlined; otherwise it is centred or left-aligned, with an
 * optional dotted line. The measuring helpers choose the renderer the same way. A static enabled
 * flag is shared by every instance and is switched on when the class loads.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel3 extends ClickableWidget {
    /** The colours that text widgets start from. */
    protected static final Style theme = new Style();
    protected boolean uppercase = true;
    protected String text;
    protected double size;
    private boolean bold;
    /**
     * If set to null, draw falls back to the palette's text and hover colours.
     */
    private Color color = Palette.TEXT;
    private boolean underlined;
    /**
     * Shared by all instances. The static initializer leaves it true once the class is loaded.
     */
    private static boolean enabled;
    private Color borderColor;
    private boolean centered;

    static {
        // isDisabled is true only while the flag is false, so after this block the flag is always
        // true.
        if (isDisabled())
            setClassEnabled(true);
    }

    /**
     * Stores the text and also resets the width to getUpperHeight of the new text, using the
     * current bold setting and size. Returns this so calls can be chained.
     */
    public TextLabel3 setText(String text) {
        this.text = text;
        setWidth(getUpperHeight());
        return this;
    }

    public boolean getCentered() {
        return this.centered;
    }

    public boolean getUnderlined() {
        return this.underlined;
    }

    public TextLabel3(String text, double size) {
        this.borderColor = null;
        this.text = text;
        this.size = size;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Goes through setText, so the width is also recomputed.
     */
    public void setCaption(String caption) {
        setText(caption);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public double getPreferredWidth() {
        return 0.0D;
    }

    public double getTextWidth() {
        return getFont(this.size).getStringWidth(this.text);
    }

    public boolean getBold() {
        return this.bold;
    }

    /**
     * Measures the uppercased text even when uppercase display is turned off.
     */
    public double getUpperWidth() {
        TextRenderer fontRenderer;
        try {
            if (this.bold) {
                fontRenderer = getBoldFont(this.size);
            } else {
                fontRenderer = getFont(this.size);
            }
        } catch (HookException exception) {
            throw exception;
        }
        return fontRenderer.getStringWidth(this.text.toUpperCase());
    }

    public TextLabel3(String text, double size, boolean uppercase) {
        this.borderColor = null;
        this.text = text;
        this.size = size;
        this.uppercase = uppercase;
    }

    @Override
    public void draw() {
        String displayText;
        try {
            // Uppercasing applies only to the drawn string. The stored text keeps its case.
            displayText = this.uppercase ? this.text.toUpperCase() : this.text;
        } catch (HookException exception) {
            throw exception;
        }
        TextRenderer fontRenderer;
        try {
            if (this.bold) {
                fontRenderer = getBoldFont(this.size);
            } else {
                fontRenderer = getFont(this.size);
            }
        } catch (HookException exception) {
            throw exception;
        }
        double textY = getBaselineY();
        Color textColor;
        try {
            if (this.color != null) {
                if (isAvailable())
                    textColor = this.color.brighter();
                else
                    textColor = this.color;
            } else {
                if (isAvailable())
                    textColor = Palette.TEXT_HOVER;
                else
                    textColor = Palette.TEXT;
            }
        } catch (HookException exception) {
            throw exception;
        }
        try {
            // The bordered layout always centres the text and returns early, so the centered and
            // underlined settings have no effect while a border colour is set.
            if (this.borderColor != null) {
                fontRenderer.drawCenteredString(displayText, getX() + getWidth() / 2.0D, textY, textColor);
                double boxX = getX();
                double boxY = getY();
                double boxWidth = getWidth();
                double boxHeight = getHeight();
                Color outlineColor;
                if (isAvailable()) {
                    outlineColor = this.borderColor.brighter();
                } else {
                    outlineColor = this.borderColor;
                }
                // The outline width of 1.5 and opacity of 0.75 are fixed here, unlike the
                // adjustable values in BoxShape.
                RenderUtils.drawRoundedRectGlow(boxX, boxY, boxWidth, boxHeight, outlineColor, 1.5F, 0.75F, 1.0F);
                return;
            }
            if (this.centered) {
                fontRenderer.drawCenteredString(displayText, getX() + getWidth() / 2.0D, textY, textColor);
            } else {
                fontRenderer.drawStringPacked(displayText, getX(), textY, textColor);
            }
            // The line is always drawn in the palette text colour, not in the colour chosen for
            // the text.
            if (this.underlined)
                RenderUtils.drawDottedLine(getX(), textY + fontRenderer.getStringWidth(displayText), getWidth(), Palette.TEXT);
        } catch (HookException exception) {
            throw exception;
        }
    }

    public void setSize(double size) {
        this.size = size;
    }

    public Color getBorderColor() {
        return this.borderColor;
    }

    /**
     * Defaults the font size to 0.9, with uppercase left on.
     */
    public TextLabel3(String text) {
        this(text, 0.9D);
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public static void setClassEnabled(boolean value) {
        enabled = value;
    }

    public void setUppercase(boolean uppercase) {
        this.uppercase = uppercase;
    }

    /**
     * Centres vertically: y plus half the height, minus half the measured value of the stored
     * text. Example: y 10, height 20 and a measured value of 8 give 10 + 10 - 4 = 16.
     */
    public double getBaselineY() {
        TextRenderer fontRenderer;
        try {
            if (this.bold) {
                fontRenderer = getBoldFont(this.size);
            } else {
                fontRenderer = getFont(this.size);
            }
        } catch (HookException exception) {
            throw exception;
        }
        double textHeight = fontRenderer.getStringWidth(this.text);
        return getY() + getHeight() / 2.0D - textHeight / 2.0D;
    }

    @Override
    public void update() {
    }

    /**
     * A negative width means the widget has not been sized yet, and layout fills it from the text
     * measurement. A width of zero or more is kept.
     */
    @Override
    public void layout() {
        try {
            if (getWidth() < 0.0D)
                setWidth(getUpperHeight());
        } catch (HookException exception) {
            throw exception;
        }
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public TextLabel3 setCentered(boolean centered) {
        this.centered = centered;
        return this;
    }

    /**
     * This is the only constructor that sets the widget size directly.
     */
    public TextLabel3(String text, double size, boolean uppercase, double width, double height) {
        this.borderColor = null;
        this.text = text;
        this.size = size;
        this.uppercase = uppercase;
        setWidth(width);
        setHeight(height);
    }

    public static boolean isDisabled() {
        boolean value = getEnabled();
        try {
            if (!value)
                return true;
        } catch (HookException exception) {
            throw exception;
        }
        return false;
    }

    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * Delegates first, so the border colour is assigned after the other fields are set.
     */
    public TextLabel3(String text, double size, boolean uppercase, Color borderColor) {
        this(text, size, uppercase);
        this.borderColor = borderColor;
    }

    public Color getColor() {
        return this.color;
    }

    public boolean getUppercase() {
        return this.uppercase;
    }

    @Override
    public double getPreferredHeight() {
        return 0.0D;
    }

    public TextLabel3 setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public double getUpperHeight() {
        TextRenderer fontRenderer;
        try {
            if (this.bold) {
                fontRenderer = getBoldFont(this.size);
            } else {
                fontRenderer = getFont(this.size);
            }
        } catch (HookException exception) {
            throw exception;
        }
        // Uses the cached width lookup on the uppercased text. setText and layout both use this
        // value as the widget width.
        return fontRenderer.getCachedStringWidth(this.text.toUpperCase());
    }
}
