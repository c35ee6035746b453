package app.linkage;

/** A daemon thread that runs one worker. */
public class WorkerThread extends Thread {
    public WorkerThread(Runnable target, String name) {
        super(target);
        if (name != null) {
            setName(name);
        }
        setDaemon(true);
    }
}
