/*
 * An immutable block position that is compared by value, so equal coordinates match as map keys or
 * set members. plus and translate return a new position and leave this one unchanged.
 */
package app.linkage;

import java.util.Objects;

/** A block position as three whole numbers. */
public class BlockPos3 {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    public BlockPos3 plus(int dx, int dy, int dz) {
        return new BlockPos3(x + dx, y + dy, z + dz);
    }

    /** The neighbouring position on the given side. */
    public BlockPos3 translate(Direction2 direction) {
        return plus(direction.getX(), direction.getY(), direction.getZ());
    }

    @Override
    public boolean equals(Object other) {
        // A null or any other type fails instanceof, so equals returns false rather than throwing.
        if (!(other instanceof BlockPos3)) return false;
        BlockPos3 pos = (BlockPos3) other;
        return x == pos.x && y == pos.y && z == pos.z;
    }

    @Override
    public int hashCode() {
        // Hashes the same three ints that equals compares, so equal positions always hash alike.
        return Objects.hash(x, y, z);
    }
}
