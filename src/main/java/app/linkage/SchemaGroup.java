package app.linkage;

/** The provider for empty items, registered with the others so that it can be found by its name. */
public class SchemaGroup {
    public static final Account2 provider = DefaultAccounts.FALLBACK;
}
