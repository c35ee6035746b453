package app.linkage;

/** Stand-in for the game's server data about the entities around: who is shown or sealed, and the record of a named one. There is no game here. */
public class SourceStore {
    public boolean isVisible(LocalPlayer context, ViewFloats source) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isSealed(ViewFloats source) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the server's data hides the entity. */
    public boolean matches(Entity2 entity) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the entity passes the filter of the players to mark. */
    public boolean check(Entity2 entity, boolean strict) {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the shown name is of the player's own team. */
    public boolean matches(String name) {
        throw new IllegalStateException("no game is running");
    }

    public Cursor findCursor(String title, boolean include) {
        throw new IllegalStateException("no game is running");
    }
}
