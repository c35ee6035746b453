package app.linkage;

import java.util.Objects;

/** The position of a block in the game's world, in whole blocks. */
public class BlockPos4 {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos4(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block that holds the given point. */
    public BlockPos4(double x, double y, double z) {
        this(MathUtil.floor(x), MathUtil.floor(y), MathUtil.floor(z));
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

    public BlockPos4 offset(int dx, int dy, int dz) {
        return new BlockPos4(x + dx, y + dy, z + dz);
    }

    /** The neighbouring position on the given side. */
    public BlockPos4 translate(Direction2 direction) {
        return offset(direction.getX(), direction.getY(), direction.getZ());
    }

    public BlockPos3 toBlockPos() {
        return new BlockPos3(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlockPos4 other = (BlockPos4) o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }
}
