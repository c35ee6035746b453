/*
 * A single-line text field drawn as a component: it keeps its text, caret, focus and toggle state,
 * edits the text from typed keys, and runs its listeners when it is submitted. Many methods are
 * aliases: hint, label and caption all set the name shown while empty, and input, input text and
 * text all reach one string. setFocused grants focus only to a focusable field, and disabling the
 * field or making it unfocusable clears focus. paint draws the box and outline, an optional
 * overlay, then the text or hint and a blinking caret.
 */
package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ActionButton extends Component2 {

    /**
     * Shown in place of the text while the field is empty and unfocused; setHint and its aliases
     * overwrite it, so the name given to the constructor is replaced once a hint is set.
     */
    private String name;
    private String text = "";
    /**
     * Typed characters stop being appended once the text reaches this length; setText does not
     * check it.
     */
    private int maxLength = 64;
    private boolean focused;
    private boolean focusable = true;
    private boolean enabled = true;
    private boolean toggled;
    private boolean backgroundVisible = true;
    /**
     * 0 means no hotkey; otherwise typing this key while unfocused takes the focus.
     */
    private int hotkey;
    private double baseWidth = 100.0;
    private double baseHeight = 20.0;
    private float inset = 4.0F;
    private double scale = 1.0;
    private Color textColor = Palette.TEXT;
    protected Color palette = Palette.ACCENT;
    /**
     * Run in the order they were added, each time activate is called.
     */
    private final List<Runnable> listeners = new ArrayList<>();
    /** Where the caret stands in the text. */
    protected int caretIndex;
    /** The small button at the right end of the field; it shows nothing until given a caption. */
    protected final TextLabel3 sideButton = new TextLabel3("", 0.7);
    /** Drawn over the field when set. */
    protected Color overlayColor;
    private SortOptions sortOptions = new SortOptions();

    public ActionButton(String name) {
        this.name = name;
        addChild(sideButton);
    }

    public String getName() {
        return name;
    }

    /** The text shown while the field is empty. */
    public void setHint(String hint) {
        this.name = hint;
    }

    public void setLabel(String label) {
        setHint(label);
    }

    public void setCaption(String caption) {
        setHint(caption);
    }

    public ActionButton getTextField() {
        return this;
    }

    public void setEditable(boolean editable) {
        setFocusable(editable);
    }

    public void setSelected(boolean selected) {
        setToggled(selected);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        // The caret goes after the last character, so a null text becomes empty with the caret at
        // 0.
        caretIndex = this.text.length();
    }

    public String getInput() {
        return getText();
    }

    public String getInputText() {
        return getText();
    }

    public void setInputText(String text) {
        setText(text);
    }

    /** Whether the field takes the keys typed now. */
    public boolean isEditing() {
        return isFocused();
    }

    public boolean hasInputText() {
        return isValid();
    }

    public void setInput(String text) {
        setText(text);
    }

    public boolean isValid() {
        // Text made only of whitespace counts as empty.
        return !text.trim().isEmpty();
    }

    public boolean isReady() {
        return isValid();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        // A field that is not focusable stays unfocused whatever is passed.
        this.focused = focused && focusable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            focused = false;
        }
    }

    public boolean isActive() {
        return isFocused();
    }

    public void setActive(boolean active) {
        setFocused(active);
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        if (!focusable) {
            focused = false;
        }
    }

    public void setHotkey(int hotkey) {
        this.hotkey = hotkey;
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    public void toggle() {
        setToggled(!toggled);
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        this.backgroundVisible = backgroundVisible;
    }

    @Override
    public boolean isBackgroundVisible() {
        return backgroundVisible;
    }

    public void setBordered(boolean bordered) {
        setBackgroundVisible(bordered);
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    /** The colour of the field's outline while it has the focus. */
    public void setPalette(Color palette) {
        this.palette = palette;
    }

    public void setBaseWidth(double baseWidth) {
        this.baseWidth = baseWidth;
    }

    public void setBaseHeight(double baseHeight) {
        this.baseHeight = baseHeight;
    }

    public double getDefaultWidth() {
        return baseWidth;
    }

    public double getDefaultHeight() {
        return baseHeight;
    }

    public double getAdjustedHeight() {
        return getHeight();
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /** How far below the top the field's box starts; a field with a label above it starts lower. */
    public float getHeaderOffset() {
        return inset / 2.0F;
    }

    public float getInset() {
        return inset;
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void submit() {
        applyPendingSettings();
    }

    /** Reads what was typed when Enter is pressed, before the field's submit action. */
    public void parseInput() {
    }

    public void applyPendingSettings() {
        activate();
    }

    public void activate() {
        // Iterates a copy, so a listener that adds another listener does not disturb the loop; the
        // new one first runs on the next activation.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    /** The pointer entering a field goes on to onPress; activate is the field's submit action here. */
    @Override
    public void press() {
        onPress();
    }

    @Override
    public void handlePress(CallSiteLinker event) {
        // Focus is asked for before the superclass handles the press; setFocused still refuses it
        // when the field is not focusable.
        setFocused(true);
        super.handlePress(event);
    }

    @Override
    public void keyTyped(char character, int key) {
        // A disabled field ignores every key and does not pass it on to the superclass.
        if (!enabled) {
            return;
        }
        // The hotkey only focuses the field; it is consumed here, so it is neither typed nor
        // passed on.
        if (!focused && hotkey != 0 && key == hotkey && focusable) {
            focused = true;
            return;
        }
        if (focused) {
            // Keys 28 and 156 let parseInput read the text first, then submit runs the listeners
            // through applyPendingSettings and activate; the field keeps its focus.
            if (key == 28 || key == 156) {
                parseInput();
                submit();
            } else if (key == 1) {
                // Key 1 only drops the focus; the text stays as it was.
                focused = false;
            } else if (key == 14) {
                // Key 14 removes the last character if there is one, and the caret goes back to
                // the end.
                if (!text.isEmpty()) {
                    text = text.substring(0, text.length() - 1);
                }
                caretIndex = text.length();
            } else if (character >= ' ' && character != 127 && text.length() < maxLength) {
                text += character;
                caretIndex = text.length();
            }
        }
        // Every key that gets this far, whether handled or not, also goes to the superclass, the
        // submitting ones included.
        super.keyTyped(character, key);
    }

    /** The side button sits at the right end of the field, as tall as it. */
    @Override
    public void layout() {
        sideButton.setHeight(getBoundsHeight());
        // The x is the right edge minus the button's width minus inset: a field at x 10 that is
        // 100 wide, with a 20-wide button and inset 4, puts the button at 86.
        sideButton.setPosition(getX() + getBoundsWidth() - sideButton.getWidth() - inset, getY());
        super.layout();
    }

    @Override
    public void paint() {
        super.paint();
        // The box starts inset/2 below the top and ends inset/2 above the bottom: with inset 4 and
        // a field 20 high, it starts 2 below the top and is 16 tall.
        double top = getY() + getHeaderOffset();
        double height = getBoundsHeight() - getHeaderOffset() - inset / 2.0;
        if (backgroundVisible) {
            RenderUtils.drawFilledRectFloat(getX() + getPadding(), top, getBoundsWidth() - getPadding() * 2.0, height,
                    Palette.SURFACE);
            RenderUtils.drawRectOutlineDefault(getX() + getPadding(), top, getBoundsWidth() - getPadding() * 2.0, height,
                    getUnderlineColor());
        }
        if (overlayColor != null) {
            RenderUtils.drawFilledRectFloat(getX(), getY(), getBoundsWidth(), getBoundsHeight(), overlayColor);
        }
        // The hint shows only while the field is empty and unfocused; a focused empty field shows
        // the empty text, so only the caret is seen.
        String shown = text.isEmpty() && !focused ? name : text;
        TextRenderer renderer = getFont(0.8);
        double textX = getX() + getPadding() + 4.0;
        // The text baseline sits 4 above the vertical middle of the box.
        double textY = top + height / 2.0 - 4.0;
        renderer.drawString(shown, textX, textY, text.isEmpty() ? Palette.MUTED_TEXT : textColor);
        if (focused) {
            // The caret goes after the width of the text up to caretIndex, clamped to the text
            // length so the substring stays in range.
            drawCaret(renderer, textX + renderer.getCachedStringWidth(text.substring(0, Math.min(caretIndex, text.length()))), textY);
        }
    }

    /** The field's outline colour: the palette colour while it has the focus. */
    public Color getUnderlineColor() {
        return focused ? palette : Palette.BORDER;
    }

    /** Draws the caret at the point, blinking twice a second. */
    public void drawCaret(TextRenderer renderer, double x, double y) {
        // Integer milliseconds divided by 500 changes parity every half second, so the caret shows
        // for 500 ms and then hides for 500 ms.
        if (System.currentTimeMillis() / 500L % 2L == 0L) {
            renderer.drawString("_", x, y, textColor);
        }
    }
}
