package app.linkage;

/** A block that a scan found: its position, its number and its data value. */
class PendingEntry {
    private final int x;
    private final int y;
    private final int z;
    private final int blockId;
    private final int meta;

    PendingEntry(int x, int y, int z, int blockId, int meta) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockId = blockId;
        this.meta = meta;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getBlockId() {
        return blockId;
    }

    public int getMeta() {
        return meta;
    }
}
