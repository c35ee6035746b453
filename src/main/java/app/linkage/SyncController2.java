package app.linkage;

/** The chat with one friend, kept in {@link EntryCache} under the friend's profile id. */
public class SyncController2 {
}
