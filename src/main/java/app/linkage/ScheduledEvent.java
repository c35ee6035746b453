/*
 * Entity owned by a scheduler that keeps, unchanged, the start time it was created with.
 */
package app.linkage;

public class ScheduledEvent extends BaseEntity {

    private final long startTime;

    public ScheduledEvent(Scheduler scheduler, long t) {
        super(scheduler);
        startTime = t;
    }

    public long getStartTime() {
        return startTime;
    }
}
