package app.linkage;

/** The two lists of saved filters that rules refer to. */
public class Registries {
    private final KeyList primaryList = new KeyList();
    private final KeyList secondaryList = new KeyList();

    public KeyList getPrimaryList() {
        return primaryList;
    }

    public KeyList getSecondaryList() {
        return secondaryList;
    }
}
