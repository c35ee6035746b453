package app.linkage;

/** A hotbar slot that is still to be used, and the stack it held when it was queued. */
public class PendingEvent {
    private final int slot;
    private final ValueHandle stack;

    public PendingEvent(int slot, ValueHandle stack) {
        this.slot = slot;
        this.stack = stack;
    }

    public int getSlot() {
        return slot;
    }

    public ValueHandle getStack() {
        return stack;
    }
}
