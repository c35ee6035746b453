package app.linkage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The add-on's background jobs. */
public class AppContext {
    public static final ExecutorService taskExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    /** Stops a job that was handed out and not yet finished. */
    public static void dispose(Object job) {
        if (job instanceof Future) {
            ((Future<?>) job).cancel(true);
        }
    }
}
