/*
 * Counts uses with an atomic counter: acquire increments it, release decrements it, and isActive
 * reports whether the count is above zero.
 */
package app.linkage;

import java.util.concurrent.atomic.AtomicInteger;

public class UsageCounter {
    private final AtomicInteger counter = new AtomicInteger(0);
    private static Component2[] pool;
    static {
        if (getPool() != null) {
            setPool(new Component2[4]);
        }
    }
    public void release() {
        // Not clamped, so more releases than acquires drive the count negative, and isActive stays
        // false until enough acquires bring it back above zero.
        counter.decrementAndGet();
    }
    public static void setPool(Component2[] pool) { UsageCounter.pool = pool; }
    public static Component2[] getPool() { return pool; }
    public void acquire() {
        counter.incrementAndGet();
    }
    public boolean isActive() {
        return counter.get() > 0;
    }
}
