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
}
