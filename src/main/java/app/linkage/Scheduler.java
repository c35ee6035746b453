package app.linkage;

/** The context that the scheduled entities are created in. */
public interface Scheduler {
}
