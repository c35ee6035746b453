package app.linkage;

/** Utility class to do simple thread cancellation. */

public abstract class CancellableWorker implements Runnable
{
    private WorkerThread worker;
    private ItemSet callback;
    
    /**
     * Forgets the worker thread and calls onStop().
     */
    public final void stop()
    {
	// This only drops the reference and does not interrupt the thread, so isRunning turns false at
	// once.
	worker = null;
	onStop();
    }

    @Override public void run()
    {
        // At most one worker is started until stop clears the reference.
        if (worker == null)
        {
            worker = new WorkerThread (this, null);
            worker.start();
        }
    }
    
    public boolean isRunning()
    {
        return worker != null;
    }
    
    public void setCallback (ItemSet set)
    {
        callback = set;
    }
    
    public abstract void onStop();

    static ItemSet getCallback (CancellableWorker tw)
    {
	return tw.callback;
    }
    
    public CancellableWorker (ItemSet set)
    {
        callback = set;
    }
} // end of class CancellableWorker
