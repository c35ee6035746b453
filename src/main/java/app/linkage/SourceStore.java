package app.linkage;

/** Stand-in for the game's server data about the entities around: who is shown or sealed, and the record of a named one. There is no game here. */
public class SourceStore {
    public boolean isVisible(LocalPlayer context, ViewFloats source) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isSealed(ViewFloats source) {
        throw new IllegalStateException("no game is running");
    }

    public Cursor findCursor(String title, boolean include) {
        throw new IllegalStateException("no game is running");
    }
}
