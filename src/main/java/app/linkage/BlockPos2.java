/*
 * Carries one block position as a packet, written as three ints in x, y, z order. read must
 * consume them in that same order, or the coordinates come back swapped.
 */
package app.linkage;

/** The block a ping points at, as sent to the social server. */
public class BlockPos2 extends BasePacket<PingResult> {
    private int x;
    private int y;
    private int z;

    /**
     * This empty instance exists so read can fill it in.
     */
    public BlockPos2() {
    }

    private BlockPos2(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos2 of(int x, int y, int z) {
        return new BlockPos2(x, y, z);
    }

    @Override
    public void write(ByteBufAccessor buf) {
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
    }

    @Override
    public void read(ByteBufAccessor buf) {
        x = buf.readInt();
        y = buf.readInt();
        z = buf.readInt();
    }
}
