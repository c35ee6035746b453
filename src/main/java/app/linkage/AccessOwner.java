package app.linkage;

/** What an {@link AccessModes} set belongs to. */
public interface AccessOwner {
}
