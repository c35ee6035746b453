/*
 * Wraps a handle object. getInstance and getScores throw IllegalStateException with "no game is
 * running", so getHandle is the only method that returns a value.
 */
package app.linkage;

/** Stand-in for the game's scoreboard. There is no game here. */
public class ScoreRegistry {
    private final Object handle;

    public ScoreRegistry(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public static ScoreRegistry getInstance() {
        throw new IllegalStateException("no game is running");
    }

    public java.util.Collection<Object> getScores(String objective) {
        throw new IllegalStateException("no game is running");
    }
}
