/*
 * Holds an active flag, which isReady reports, and a settable deadline.
 */
package app.linkage;

public class Throttle {
    private boolean active;
    private long deadline;

    public boolean isReady() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }
}
