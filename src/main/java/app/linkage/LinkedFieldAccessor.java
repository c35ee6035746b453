package app.linkage;

/** Stand-in for the link to the game's map data. There is no game here to hold it. */
public class LinkedFieldAccessor {
    public boolean isMappedAt(Object map, int x, int y) {
        throw new IllegalStateException("no game is running");
    }
}
