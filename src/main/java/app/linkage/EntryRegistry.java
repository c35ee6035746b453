/*
 * Static lookups of status entries by short key or by effect, along with registration and
 * collection. Every method throws IllegalStateException, so no caller gets a result here.
 */
package app.linkage;

/** The game's status effects; they are read from the running game. */
public final class EntryRegistry {
    /**
     * The private constructor keeps it to static use only.
     */
    private EntryRegistry() {
    }

    public static void registerEntryFields() {
        throw new IllegalStateException("no game is running");
    }

    public static ItemData lookupByShortKey(Short id) {
        throw new IllegalStateException("no game is running");
    }

    public static ItemData lookupByKey(GlDepthHolder effect) {
        throw new IllegalStateException("no game is running");
    }

    public static java.util.List<ItemData> collectActiveEntries() {
        throw new IllegalStateException("no game is running");
    }
}
