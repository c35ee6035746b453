package app.linkage;

/** Which end of a range a field edits. */
public enum AnchorKind {
    MINIMUM, MAXIMUM
}
