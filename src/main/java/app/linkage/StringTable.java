package app.linkage;

/** The add-on's texts by number. They are kept hidden in the add-on and are not given out here. */
public final class StringTable {
    private StringTable() {
    }

    public static String lookup(int id) {
        throw new IllegalStateException("hidden text " + id + " is not available");
    }
}
