package app.linkage;

/** An element of an {@link EntryList}. */
public interface Entry {
}
