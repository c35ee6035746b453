package app.linkage;

/** The game's status effects; they are read from the running game. */
public final class EntryRegistry {
    private EntryRegistry() {
    }

    public static void registerEntryFields() {
        throw new IllegalStateException("no game is running");
    }
}
