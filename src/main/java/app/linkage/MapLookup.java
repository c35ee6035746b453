package app.linkage;

/** A region of the game's world around a block, and the values kept for it. */
public class MapLookup extends LinkFlags {
    public MapLookup(Object handle) {
        super(handle);
    }

    public RemoteHandle getMap() { throw GameLinks.notRunning(); }

    public Object unwrap() { return handle; }

    public Object findValue(Object key) { throw GameLinks.notRunning(); }
}
