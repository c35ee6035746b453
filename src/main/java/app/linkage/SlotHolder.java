package app.linkage;

/** Holds the number of one slot. */
public class SlotHolder {
    private final int slot;

    public SlotHolder(int slot) {
        this.slot = slot;
    }

    public static int readSlot(SlotHolder holder) {
        return holder.slot;
    }
}
