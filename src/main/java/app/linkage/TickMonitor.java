/*
 * Each tick appends the current time, then drops entries that are one second old or older. getTps
 * therefore counts the ticks of the last second.
 */
package app.linkage;

import java.util.ArrayDeque;
import java.util.Deque;

/** Counts the game's ticks of the last second. */
public class TickMonitor implements Bindings {
    public static final TickMonitor INSTANCE = new TickMonitor();
    private final Deque<Long> ticks = new ArrayDeque<>();

    @MethodHint
    public void onTick(TickEvent event) {
        long now = System.currentTimeMillis();
        ticks.addLast(now);
        // Times are appended in order, so removal from the front stops at the first recent entry.
        while (!ticks.isEmpty() && ticks.peekFirst() <= now - 1000L) {
            ticks.removeFirst();
        }
    }

    public int getTps() {
        return ticks.size();
    }
}
