package app.linkage;

import java.awt.Color;

/** A kind of block that the block overlay marks: which block, its colour, and whether it is shown. */
public class SessionState {
    private final String token;
    private final int blockId;
    private final int meta;
    private Color store;
    private boolean enabled = true;

    public SessionState(String token, int blockId, int meta, Color store) {
        this.token = token;
        this.blockId = blockId;
        this.meta = meta;
        this.store = store;
    }

    public SessionState() {
        this("", -1, -1, Color.WHITE);
    }

    public void init() {
        enabled = true;
    }

    /** Whether a block of that id and data is of this kind; a negative data value takes any. */
    public boolean matches(int blockId, int meta) {
        return this.blockId == blockId && (this.meta < 0 || this.meta == meta);
    }

    public String getToken() {
        return token;
    }

    public Color getStore() {
        return store;
    }

    public void openStore(int rgb) {
        store = new Color(rgb, true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean getEnabledFlag() {
        return enabled;
    }

    public void select(boolean enabled) {
        this.enabled = enabled;
    }
}
