/*
 * Holds one placement for a GlyphInfo source: index, slot, x and y offsets and a Color2 mode.
 * Offsets start at the source's defaults and the mode starts at white.
 */
package app.linkage;

public class SettingsEntry {
    private GlyphInfo source;
    private int slot;
    private int index;
    private float offsetX;
    private float offsetY;
    private Color2 mode = Color2.WHITE;

    public SettingsEntry(GlyphInfo source, int index, int slot) {
        this.source = source;
        this.index = index;
        this.slot = slot;
        offsetX = source.getDefaultOffsetX();
        offsetY = source.getDefaultOffsetY();
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setMode(Color2 mode) {
        this.mode = mode;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /**
     * Setters only change this object. The source sees the values only when apply passes all five
     * of them in one call.
     */
    public void apply() {
        source.apply(index, slot, offsetX, offsetY, mode);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public Color2 getMode() {
        return mode;
    }

    public int getSlot() {
        return slot;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }
}
