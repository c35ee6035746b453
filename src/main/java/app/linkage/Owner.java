package app.linkage;

/** Names the element that a step of a guided tour points at: its full and its short name. */
public class Owner {
    private final String canonicalName;
    private final String simpleName;

    public Owner(String canonicalName, String simpleName) {
        this.canonicalName = canonicalName;
        this.simpleName = simpleName;
    }
}
