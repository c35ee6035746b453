/*
 * Maps host start and stop events onto the tracked state's start and stop.
 */
package app.linkage;

public class DefaultHandler extends TrackedState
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
}
