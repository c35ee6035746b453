package app.linkage;

/** The chat with one friend, kept in {@link EntryCache} under the friend's profile id. */
public class SyncController2 {
    private final AccountPanel model;

    public SyncController2(AccountPanel model) {
        this.model = model;
    }

    /** The friend's row in the friend list, which holds the chat. */
    public AccountPanel getModel() {
        return model;
    }
}
