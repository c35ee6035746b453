package app.linkage;

/** The kind of a hit result of the game (an entity, a block or a miss); the kinds are the game's own constants. */
public class CachedRef extends LinkFlags {
    public CachedRef(Object handle) {
        super(handle);
    }

    public static CachedRef ofA() { throw GameLinks.notRunning(); }

    public static CachedRef ofB() { throw GameLinks.notRunning(); }

    public static CachedRef ofC() { throw GameLinks.notRunning(); }

    public static CachedRef miss() { throw GameLinks.notRunning(); }

    @Override
    public boolean equals(Object other) {
        return other instanceof CachedRef && java.util.Objects.equals(handle, ((CachedRef) other).handle);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(handle);
    }
}
