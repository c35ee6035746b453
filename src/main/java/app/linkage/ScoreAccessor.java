package app.linkage;

/** Stand-in for a slot of a container of the game and the stack it holds. There is no game here. */
public class ScoreAccessor {
    private final Object handle;

    public ScoreAccessor(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public ValueHandle getValue() {
        throw new IllegalStateException("no game is running");
    }

    public boolean hasValue() {
        throw new IllegalStateException("no game is running");
    }

    public ValueHandle getStack() {
        return getValue();
    }

    public boolean hasStack() {
        return hasValue();
    }

    public ValueHandle getElement() {
        return getValue();
    }

    public int getSlotIndex() {
        throw new IllegalStateException("no game is running");
    }

    public int getScore() {
        return getSlotIndex();
    }

    public int getIndex() {
        return getSlotIndex();
    }
}
