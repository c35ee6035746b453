package app.linkage;

/** Stand-in for an icon of the game that lies on a texture atlas. There is no game here to draw with. */
public class ItemHolder {
    private final Object handle;

    public ItemHolder(Object handle) {
        this.handle = handle;
    }

    /** The atlas the icon lies on. */
    public ItemHolder getItemRef() {
        throw new IllegalStateException("no game is running");
    }

    /** The texture of the atlas. */
    public TextValue2 getTexture() {
        throw new IllegalStateException("no game is running");
    }
}
