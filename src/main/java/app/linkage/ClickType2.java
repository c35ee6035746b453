package app.linkage;

/** How a stack is moved from one slot to another. */
public enum ClickType2 {
    /** Picks the stack up and puts it down: one click. */
    CLICK,
    /** Moves the stack to the other part of the container. */
    SHIFTCLICK,
    /** Swaps the stack with a hotbar slot. */
    SWAP,
    /** Picks the stack up, puts it into the other slot and puts back what was there. */
    MOVE
}
