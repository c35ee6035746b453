package app.linkage;

/** Stand-in for the profile of a player of the game: his name and id. There is no game here. */
public class PlayerProfile {
    private final Object handle;

    public PlayerProfile(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public String getName() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isComplete() {
        throw new IllegalStateException("no game is running");
    }
}
