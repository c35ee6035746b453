/*
 * Wraps a handle produced by BlockPos factories and adds int or double constructors, a packed long
 * form, axis getters and a one-step downward move.
 */
package app.linkage;

/** A block position of the game, made from whole or rounded coordinates and packed into one long key. */
public class PackedPosition extends BlockPos {
    public PackedPosition(Object handle) {
        super(handle);
    }

    /**
     * Builds a BlockPos from the ints and rewraps its handle, so the result is a PackedPosition.
     */
    public static PackedPosition of(int x, int y, int z) {
        return new PackedPosition(BlockPos.of(x, y, z).getHandle());
    }

    /**
     * Takes ints already, so it does the same as of.
     */
    public static PackedPosition packRounded(int x, int y, int z) {
        return of(x, y, z);
    }

    /**
     * Builds the position from doubles through BlockPos.packOf.
     */
    public static PackedPosition ofDoubles(double x, double y, double z) {
        return new PackedPosition(BlockPos.packOf(x, y, z).getHandle());
    }

    public long toPacked() {
        return BlockPos.packOf(this);
    }

    public Object unwrap() {
        return palette;
    }

    public int getX() {
        return getRed();
    }

    public int getY() {
        return getBlue();
    }

    public int getZ() {
        return getGreen();
    }

    /**
     * The shifted BlockPos's handle is wrapped again so the chain keeps this type.
     */
    public PackedPosition below() {
        return new PackedPosition(shiftedYNeg().getHandle());
    }
}
