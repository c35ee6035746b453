/*
 * Gives each thread its own Tracker, created by initialValue on that thread's first get, and
 * forwards reset, commit and size to the calling thread's instance.
 */
package app.linkage;

public class TrackerThreadLocal extends ThreadLocal<Tracker> {
    public void resetCurrent() {
        get().reset();
    }

    public void commitCurrent() {
        get().commit();
    }

    public int sizeCurrent() {
        return get().size();
    }

    @Override
    protected synchronized Tracker initialValue() {
        return new Tracker();
    }
}
