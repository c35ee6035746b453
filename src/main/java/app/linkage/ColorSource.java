package app.linkage;

/** Stand-in for a kind of block of the game (stone, air...). There is no game here. */
public class ColorSource {
    private final Object handle;

    public ColorSource(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** The game's air, the kind of an empty block. */
    public static ColorSource empty() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the block is one that entities stand on. */
    public boolean isSolid() {
        throw new IllegalStateException("no game is running");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ColorSource && ((ColorSource) other).handle == this.handle;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.handle);
    }
}
