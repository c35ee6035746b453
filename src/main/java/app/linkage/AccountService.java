package app.linkage;

import app.AccountResult;

import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the maker's sign-in service, which is not part of this project: every request for
 * the account is refused.
 */
public final class AccountService {
    private static final AccountService INSTANCE = new AccountService();

    public static AccountService getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<AccountResult<OnlineAccount>> requestAccount() {
        return CompletableFuture.completedFuture(AccountResult.error("no sign-in service"));
    }
}
