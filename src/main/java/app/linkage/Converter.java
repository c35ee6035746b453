package app.linkage;

/** How a class filter treats the items of its listed classes. */
public enum Converter {
    WHITELIST;

    public boolean passes(boolean listed) {
        return listed;
    }
}
