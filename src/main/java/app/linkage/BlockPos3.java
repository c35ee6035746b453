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

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BlockPos3)) return false;
        BlockPos3 pos = (BlockPos3) other;
        return x == pos.x && y == pos.y && z == pos.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }
}
