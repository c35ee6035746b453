package app.linkage;

/** The order in which listeners receive an event: HIGHEST first. */
public enum Priority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
