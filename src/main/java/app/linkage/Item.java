package app.linkage;

/** A block to place: clicked on the given face of {@code pos}, it lands on the position beside that face. */
public class Item {
    final BlockPos3 pos;
    final Direction2 dir;
    Vec32 target;
    int index;
    boolean placing = true;

    public Item(BlockPos3 pos, Direction2 dir) {
        this.pos = pos;
        this.dir = dir;
    }

    /** Where the placed block ends up. */
    public BlockPos3 getBlockPos() {
        return pos.translate(dir);
    }
}
