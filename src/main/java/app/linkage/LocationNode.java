package app.linkage;

/** Stand-in for a block entity of the game that has a position and a named place. There is no game here to read it. */
public class LocationNode {
    private final Object handle;

    public LocationNode(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }

    public Location getLocation() {
        throw new IllegalStateException("no game is running");
    }

    public int getX() {
        throw new IllegalStateException("no game is running");
    }

    public int getY() {
        throw new IllegalStateException("no game is running");
    }

    public int getZ() {
        throw new IllegalStateException("no game is running");
    }

    /** The named place the block entity stands for. */
    public static class Location {
        public String getName() {
            throw new IllegalStateException("no game is running");
        }
    }
}
