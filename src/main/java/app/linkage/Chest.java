/*
 * Wraps a container handle and gives access to its slots, slot count, window id and children. The
 * handle is kept as given and returned by getHandle. Every other accessor either throws
 * IllegalStateException at once or calls one that does: getSlot calls getAt, slots and getAll call
 * getSlots, and id calls getWindowId. Callers must therefore expect that exception from any of
 * them while no game is running.
 */
package app.linkage;

/** Stand-in for a container of the game (the player's inventory or an open chest) and its slots. There is no game here. */
public class Chest {
    private final Object handle;

    public Chest(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public ScoreAccessor getAt(int slot) {
        throw new IllegalStateException("no game is running");
    }

    public ScoreAccessor getSlot(int slot) {
        return getAt(slot);
    }

    public java.util.List<ScoreAccessor> getSlots() {
        throw new IllegalStateException("no game is running");
    }

    public java.util.List<ScoreAccessor> slots() {
        return getSlots();
    }

    public java.util.List<ScoreAccessor> getAll() {
        return getSlots();
    }

    public int getCount() {
        throw new IllegalStateException("no game is running");
    }

    public int getWindowId() {
        throw new IllegalStateException("no game is running");
    }

    public int id() {
        return getWindowId();
    }

    public int getChildCount() {
        throw new IllegalStateException("no game is running");
    }

    public ValueHandle getChildAt(int index) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isHidden() {
        throw new IllegalStateException("no game is running");
    }
}
