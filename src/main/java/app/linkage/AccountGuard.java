package app.linkage;

/** Checked before the account is fetched from the maker's server. */
public final class AccountGuard {
    private AccountGuard() {
    }

    public static void check() {
    }
}
