package app.linkage;

/** Stand-in for a score of the game's scoreboard: whose it is and its points. There is no game here. */
public class ScoreEntry {
    private final Object handle;

    public ScoreEntry(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public PlayerProfile getProfile() {
        throw new IllegalStateException("no game is running");
    }

    public int getPoints() {
        throw new IllegalStateException("no game is running");
    }
}
