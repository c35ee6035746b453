package app.linkage;

import java.util.Queue;

/** Moves the stack of one slot to another as the clicks that a container takes. */
public class SlotMover {
    /** The container's click modes. */
    static final int PICKUP = 0;
    static final int QUICK_MOVE = 1;
    static final int HOTBAR_SWAP = 2;

    private final ClickType2 type;
    private final int slot;
    private final int target;

    /** Moves the stack of {@code slot} to {@code target}; for a swap, {@code target} is a hotbar slot of the container (36 to 44). */
    public SlotMover(ClickType2 type, int slot, int target) {
        this.type = type;
        this.slot = slot;
        this.target = target;
    }

    /** Adds the clicks to the queue, for the container with the given window id. */
    public void enqueue(int windowId, Queue<ViewportRequest> queue) {
        switch (type) {
            case SHIFTCLICK:
                queue.add(new ViewportRequest(windowId, slot, 0, QUICK_MOVE));
                break;
            case SWAP:
                queue.add(new ViewportRequest(windowId, slot, target - 36, HOTBAR_SWAP));
                break;
            case MOVE:
                queue.add(new ViewportRequest(windowId, slot, 0, PICKUP));
                queue.add(new ViewportRequest(windowId, target, 0, PICKUP));
                queue.add(new ViewportRequest(windowId, slot, 0, PICKUP));
                break;
            default:
                queue.add(new ViewportRequest(windowId, slot, 0, PICKUP));
                break;
        }
    }
}
