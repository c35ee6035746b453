/*
 * Holds one registered listener: its task, its priority, whether it still runs for cancelled
 * events, and the invoker that receives each event.
 */
package app.linkage;

/** One listener method of a {@link TimedTask}. */
public class Handler4 {
    private final TimedTask task;
    private final Priority priority;
    private final boolean ignoreCanceled;
    private final Invoker invoker;

    public Handler4(TimedTask task, Priority priority, boolean ignoreCanceled, Invoker invoker) {
        this.task = task;
        this.priority = priority;
        this.ignoreCanceled = ignoreCanceled;
        this.invoker = invoker;
    }

    public Priority getPriority() {
        return priority;
    }

    public boolean ignoresCanceled() {
        return ignoreCanceled;
    }

    public TimedTask getTask() {
        return task;
    }

    /**
     * Checks neither the priority nor the cancel flag itself and only forwards the event.
     */
    public void invoke(Event event) {
        invoker.invoke(event);
    }
}
