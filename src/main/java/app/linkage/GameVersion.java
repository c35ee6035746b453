package app.linkage;

/** A release of the game, by the version numbers the add-on knows it under (those {@link Config3#getCachedValue()} gives). */
public class GameVersion {
    private final int[] protocols;

    public GameVersion(int... protocols) {
        this.protocols = protocols.clone();
    }

    public int[] getProtocols() {
        return protocols.clone();
    }

    /** The version number of the running game. */
    public static int current() {
        return Config3.getCachedValue();
    }
}
