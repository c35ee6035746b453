/*
 * Queues jobs from any thread and runs them on one background loop. createRunnable gives that
 * loop: it drains the queue every 50 ms while the pool is running and its owner is still
 * AppController.current. startAll must be called before the loop begins, or it exits at once.
 * prepare throws away pending jobs without running them.
 */
package app.linkage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Runs the controller's background jobs on one loop while the pool is started. */
public class WorkerPool {
    private final AppController owner;
    private final Queue<Runnable> jobs = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so that the loop thread sees a stopAll made on another thread.
     */
    private volatile boolean running;

    public WorkerPool(AppController owner) {
        this.owner = owner;
    }

    public void submit(Runnable job) {
        jobs.add(job);
    }

    public void startAll() {
        running = true;
    }

    public void stopAll() {
        running = false;
    }

    public void prepare() {
        jobs.clear();
    }

    /** Runs the jobs queued so far. */
    public void flush() {
        Runnable job;
        while ((job = jobs.poll()) != null) {
            try {
                job.run();
            } catch (Exception e) {
                // A failing job is reported, and the jobs queued after it still run.
                AppController.reportError(e);
            }
        }
    }

    public Runnable createRunnable() {
        return () -> {
            // The loop also ends once another controller becomes current.
            while (running && owner == AppController.current) {
                flush();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        };
    }
}
