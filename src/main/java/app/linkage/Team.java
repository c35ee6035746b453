package app.linkage;

/** Stand-in for a creature kind of the game, which enchantments can deal extra damage to. There is no game here. */
public class Team {
    private final Object handle;

    public Team(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** The kind of creatures that no enchantment deals extra damage to. */
    public static Team getCurrent() {
        throw new IllegalStateException("no game is running");
    }
}
