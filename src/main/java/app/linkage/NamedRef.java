package app.linkage;

/** Stand-in for a text of the game, such as a player's shown name. There is no game here to format it. */
public class NamedRef {
    private final Object raw;

    public NamedRef(Object raw) {
        this.raw = raw;
    }

    public Object getRaw() {
        return this.raw;
    }

    /** The text as the game formats it. */
    public String getPath() {
        throw new IllegalStateException("no game is running");
    }
}
