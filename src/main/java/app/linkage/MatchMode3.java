package app.linkage;

/** How a name query compares an item's name with its text. */
public enum MatchMode3 {
    ANY,
    STARTS;

    public boolean test(String name, String text) {
        return this == STARTS ? name.startsWith(text) : name.contains(text);
    }
}
