package app.linkage;

import java.util.ArrayList;

/**
 * One step of a planned route: the block it stands on and, for a step the player walks through,
 * the block above; the sides it is entered and left by; the placements that close its other sides.
 */
public class PathNode {
    final BlockPos3 pos;
    final BlockPos3 altPos;
    Direction2 entryDir;
    Direction2 exitDir;
    final ArrayList<ItemBag> candidates = new ArrayList<>();
    int phase;

    /** A step the player walks through, entered by the given side (null at the start). */
    public PathNode(BlockPos3 pos, Direction2 entryDir) {
        this.pos = pos;
        this.altPos = pos.plus(0, 1, 0);
        this.entryDir = entryDir;
    }

    /** A single block of the route, such as the one above a walked step. */
    public PathNode(BlockPos3 pos) {
        this.pos = pos;
        this.altPos = null;
    }

    public boolean isTall() {
        return altPos != null;
    }

    /** Whether nothing is left to place for this step. */
    public boolean isDone() {
        return candidates.isEmpty();
    }

    public void setPrevious(Direction2 direction) {
        entryDir = direction;
    }

    public void setNext(Direction2 direction) {
        exitDir = direction;
    }

    /** Whether the route passes the lower block's side in that direction, so it stays open. */
    public boolean hasLowerSide(Direction2 direction) {
        return isRouteSide(direction);
    }

    /** Whether the route passes the upper block's side in that direction, so it stays open. */
    public boolean hasUpperSide(Direction2 direction) {
        return isTall() && isRouteSide(direction);
    }

    private boolean isRouteSide(Direction2 direction) {
        return (entryDir != null && entryDir.getKind() == direction.getKind())
                || (exitDir != null && exitDir.getKind() == direction.getKind());
    }
}
