package app.linkage;

/** Binds a {@link SlotSelector} to the hotbar slot that holds its item. */
public class SlotBinding extends ActiveBinding {
    private final SlotSelector selector;

    public SlotBinding(SlotSelector selector) {
        this.selector = selector;
    }

    /** The first hotbar slot whose item matches the selector, or -1. */
    public int getSlot() {
        return SlotSelector.matchIndexOf(selector);
    }
}
