/*
 * Draws a square tile, 27.5 units by default, with an optional glow border, an outline whose
 * colour depends on availability, and an item icon centred inside. The icon comes either from a
 * ValueHandle or from a slot index. loadIcon records the slot and swaps in an icon built from
 * ClassFilter2 when that filter is valid.
 */
package app.linkage;

import java.awt.Color;

public class TileWidget extends ClickableWidget {
    private Color baseColor;
    private int slot;
    /**
     * Serves as both preferred width and height, and sizes the border and outline in draw.
     */
    private double size = 27.5D;
    private Color highlightColor;
    private ValueHandle icon;
    private boolean bordered;

    @Override
    public void onUpdate() {
    }

    @Override
    public double getPreferredHeight() {
        return this.size;
    }

    public void setBordered(boolean bl) {
        this.bordered = bl;
    }

    @Override
    public double getPreferredWidth() {
        return this.size;
    }

    private static RenderException passThrough(RenderException m) {
        return m;
    }

    public void setIcon(ValueHandle valueHandle) {
        try {
            this.icon = valueHandle;
            if (valueHandle == null) {
                return;
            }
            if (!valueHandle.isValid()) {
                return;
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
        try {
            this.loadIcon(valueHandle.getSlot());
        } catch (RenderException m) {
            throw passThrough(m);
        }
    }

    /**
     * An invalid filter still updates slot but leaves the previous icon in place.
     */
    public void loadIcon(int n) {
        this.slot = n;
        ClassFilter2 filter = ClassFilter2.fromIndex(n);
        try {
            if (filter.isValid()) {
                this.icon = ValueHandle.of(filter);
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
    }

    @Override
    public void draw() {
        // Half the height locates the centre; the icon's corner sits 8 units left of and above it.
        // With the default height of 27.5, d is 13.75, so the icon starts 5.75 in.
        double d = this.getHeight() / 2.0D;
        try {
            if (this.bordered) {
                RenderUtils.drawRoundedRectGlow(this.getX() + 1.0D, this.getY() + 1.0D, this.size - 1.0D, this.size - 1.0D, Palette.accent, 2.0f, 1.0f, 2.0f);
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
        try {
            // The outline uses highlightColor while isAvailable is true and baseColor otherwise.
            Color x = this.isAvailable() ? this.highlightColor : this.baseColor;
            RenderUtils.drawRectOutlineDefault(this.getX() + 1.0D, this.getY() + 1.0D, this.size - 2.0D, this.size - 2.0D, x);
            if (this.icon == null) {
                return;
            }
            if (!this.icon.isValid()) {
                return;
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
        double d2 = 1.0D;
        double xIcon = 8.0 * d2;
        double x = this.getX() + d - xIcon;
        double y = this.getY() + d - xIcon;

        RenderUtils.drawItem(this.icon, d2, x, y);
    }

    public TileWidget(Color color, Color color2, ValueHandle valueHandle) {
        this.baseColor = color;
        this.highlightColor = color2;
        try {
            if (valueHandle != null) {
                if (valueHandle.isValid()) {
                    this.icon = valueHandle;
                    // This slot value is overwritten at once by loadIcon, which stores the
                    // handle's slot instead.
                    this.slot = valueHandle.getType().getSize();
                    this.loadIcon(valueHandle.getSlot());
                }
            }
        } catch (RenderException m) {
            throw passThrough(m);
        }
    }

    @Override
    public void onEnter() {
    }

    public TileWidget(Color color, Color color2, int n) {
        this.baseColor = color;
        this.highlightColor = color2;
        this.loadIcon(n);
    }

    @Override
    public void onExit() {
    }
}
