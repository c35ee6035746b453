package app.linkage;

/** Stand-in for the inventory of a player of the game: its stacks, its armour and the held slot. There is no game here. */
public class PlayerInventory {
    private final Object handle;

    public PlayerInventory(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** The game's armour stacks, from the boots up. */
    public Object[] getArmor() {
        throw new IllegalStateException("no game is running");
    }

    public ValueHandle getStack(int slot) {
        throw new IllegalStateException("no game is running");
    }

    public int getSelectedSlot() {
        throw new IllegalStateException("no game is running");
    }

    public void setSelectedSlot(int slot) {
        throw new IllegalStateException("no game is running");
    }

    public ScoreAccessor getAt(int slot) {
        throw new IllegalStateException("no game is running");
    }

    public Object[] getStacks() {
        throw new IllegalStateException("no game is running");
    }

    public ScoreAccessor getSlot(int slot) {
        return getAt(slot);
    }

    public java.util.List<ScoreAccessor> getSlots() {
        throw new IllegalStateException("no game is running");
    }

    public int getWindowId() {
        throw new IllegalStateException("no game is running");
    }

    public ValueHandle getCursorStack() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isBusy() {
        throw new IllegalStateException("no game is running");
    }
}
