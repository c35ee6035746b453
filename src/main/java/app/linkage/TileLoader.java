package app.linkage;

/** A tile of the game's world. */
public class TileLoader extends LinkFlags {
    public TileLoader(Object handle) {
        super(handle);
    }
}
