package app.linkage;

/** Stand-in for a source of damage of the game, which protection enchantments are measured against. There is no game here. */
public class EnchantmentRegistry {
    private final Object handle;

    public EnchantmentRegistry(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** The damage that the given player deals. */
    public static EnchantmentRegistry forPlayer(TextField2 player) {
        throw new IllegalStateException("no game is running");
    }
}
