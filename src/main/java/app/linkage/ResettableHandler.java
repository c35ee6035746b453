/*
 * Tracked state in which handleStart, lock and suppress each end in start, and handleStop, unlock
 * and restore in stop. hold acquires a module directly, while claim and release act on the parent
 * module of the given mode.
 */
package app.linkage;

public class ResettableHandler extends TrackedState
{
    public void handleStart( GameHost e )
    {
        start();
    }

    public void handleStop( GameHost e )
    {
        stop();
    }

    public boolean isActive()
    {
        return isRunning();
    }

    public boolean hold(Module module) {
        return acquire(module);
    }

    public void lock() {
        start();
    }

    public void unlock() {
        stop();
    }

    /** Takes the claim for the module of the mode. */
    public boolean claim(EventFilter<? extends Module> mode) {
        return acquire(mode.getParent());
    }

    public boolean release(EventFilter<? extends Module> mode) {
        return release(mode.getParent());
    }

    public void suppress() {
        lock();
    }

    public void restore() {
        unlock();
    }
}
