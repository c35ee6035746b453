package app.linkage;

/** The provider used for an empty item or one of no type: it accepts every item. */
public final class DefaultAccounts {
    public static final Account2 FALLBACK = ConstantBootstrap.hidden("fallback");

    private DefaultAccounts() {
    }
}
