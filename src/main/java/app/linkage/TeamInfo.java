package app.linkage;

/** Stand-in for the team of a player of the game on the scoreboard. There is no game here. */
public class TeamInfo {
    private final Object handle;

    public TeamInfo(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public String getKey() {
        throw new IllegalStateException("no game is running");
    }
}
