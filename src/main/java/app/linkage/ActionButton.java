package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ActionButton extends Component2 {

    private final String name;
    private String text = "";
    private int maxLength = 64;
    private boolean focused;
    private boolean focusable = true;
    private boolean enabled = true;
    private boolean toggled;
    private boolean backgroundVisible = true;
    private int hotkey;
    private double baseWidth = 100.0;
    private double baseHeight = 20.0;
    private float inset = 4.0F;
    private double scale = 1.0;
    private Color textColor = Palette.TEXT;
    protected Color palette = Palette.ACCENT;
    private final List<Runnable> listeners = new ArrayList<>();
    private SortOptions sortOptions = new SortOptions();

    public ActionButton(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getInput() {
        return getText();
    }

    public void setInput(String text) {
        setText(text);
    }

    public boolean isValid() {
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

    public void setBackgroundVisible(boolean backgroundVisible) {
        this.backgroundVisible = backgroundVisible;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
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

    public void applyPendingSettings() {
        activate();
    }

    public void activate() {
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    @Override
    public void handlePress(CallSiteLinker event) {
        setFocused(true);
        super.handlePress(event);
    }

    @Override
    public void keyTyped(char character, int key) {
        if (!enabled) {
            return;
        }
        if (!focused && hotkey != 0 && key == hotkey && focusable) {
            focused = true;
            return;
        }
        if (focused) {
            if (key == 28 || key == 156) {
                submit();
            } else if (key == 1) {
                focused = false;
            } else if (key == 14) {
                if (!text.isEmpty()) {
                    text = text.substring(0, text.length() - 1);
                }
            } else if (character >= ' ' && character != 127 && text.length() < maxLength) {
                text += character;
            }
        }
        super.keyTyped(character, key);
    }

    @Override
    public void paint() {
        super.paint();
        double height = getBoundsHeight() - inset;
        if (backgroundVisible) {
            RenderUtils.drawFilledRectFloat(getX() + getPadding(), getY() + inset / 2.0, getBoundsWidth() - getPadding() * 2.0, height,
                    Palette.SURFACE);
            RenderUtils.drawRectOutlineDefault(getX() + getPadding(), getY() + inset / 2.0, getBoundsWidth() - getPadding() * 2.0, height,
                    focused ? palette : Palette.BORDER);
        }
        String shown = text.isEmpty() && !focused ? name : text + (focused && System.currentTimeMillis() / 500L % 2L == 0L ? "_" : "");
        TextRenderer renderer = getFont(0.8);
        renderer.drawString(shown, getX() + getPadding() + 4.0, getY() + getBoundsHeight() / 2.0 - 4.0,
                text.isEmpty() ? Palette.MUTED_TEXT : textColor);
    }
}
