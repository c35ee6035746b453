package app.linkage;

/** Stand-in for the game's kinds of entity attribute. There is no game here. */
public final class ConfigFactory {
    private ConfigFactory() {
    }

    public static Object attackDamage() {
        throw new IllegalStateException("no game is running");
    }
}
