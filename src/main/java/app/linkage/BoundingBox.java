/*
 * An immutable axis-aligned box. The bounds constructor sorts each axis, so min never exceeds max.
 * offset, expand, grow, addCoord and copy each return a new box through create. The constructor
 * and methods that wrap or produce a game object throw IllegalStateException.
 */
package app.linkage;

/** A box in the game's world, from its lower corner to its upper corner. */
public class BoundingBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Sorting is done per axis. new BoundingBox(2,0,0, 1,1,1) stores minX 1 and maxX 2, so
        // callers may pass corners in either order.
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** The bounds of a box of the game. */
    public BoundingBox(Object handle) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's own box for these bounds. */
    public Object getHandle() {
        throw new IllegalStateException("no game is running");
    }

    public static BoundingBox create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static BoundingBox fromBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return create(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public BoundingBox copy() {
        return create(this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
    }

    public BoundingBox toLegacy() {
        return this.copy();
    }

    public BoundingBox offset(double x, double y, double z) {
        return create(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public BoundingBox expand(double x, double y, double z) {
        // Adds the amount to both sides of each axis, so expand(1,0,0) on x 0..2 gives -1..3. A
        // negative amount shrinks the box; if it shrinks past zero width, the constructor swaps
        // the ends back into order.
        return create(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public BoundingBox grow(double x, double y, double z) {
        // grow is the same operation as expand under another name.
        return this.expand(x, y, z);
    }

    public double getMinX() {
        return this.minX;
    }

    public double getMinY() {
        return this.minY;
    }

    public double getMinZ() {
        return this.minZ;
    }

    public double getMaxX() {
        return this.maxX;
    }

    public double getMaxY() {
        return this.maxY;
    }

    public double getMaxZ() {
        return this.maxZ;
    }

    public boolean isVecInside(Vec32 point) {
        // The comparisons are strict, so a point lying exactly on a face counts as outside.
        return point.getX() > this.minX && point.getX() < this.maxX && point.getY() > this.minY && point.getY() < this.maxY && point.getZ() > this.minZ && point.getZ() < this.maxZ;
    }

    /** The game's hit of the line from one point to the other on this box. */
    public Object calculateIntercept(Vec32 from, Vec32 to) {
        throw new IllegalStateException("no game is running");
    }

    public BoundingBox addCoord(double x, double y, double z) {
        // Extends only the side that the movement points toward. addCoord(-2,0,0) on x 0..1 gives
        // -2..1, while a positive x raises only maxX.
        return create(this.minX + Math.min(0.0, x), this.minY + Math.min(0.0, y), this.minZ + Math.min(0.0, z), this.maxX + Math.max(0.0, x), this.maxY + Math.max(0.0, y), this.maxZ + Math.max(0.0, z));
    }
}
