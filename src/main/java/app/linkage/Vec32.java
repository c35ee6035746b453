/*
 * Mutable holder of three double coordinates that serves as either a point or a motion: getDx,
 * getDy and getDz return the same fields as getX, getY and getZ. addVector returns a new Vec32 and
 * leaves this one unchanged, while the setters change it in place. getHandle always throws
 * IllegalStateException.
 */
package app.linkage;

/** A point or a motion in the game's world. */
public class Vec32 {
    private double x;
    private double y;
    private double z;

    public Vec32(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec32 of(double x, double y, double z) {
        return new Vec32(x, y, z);
    }

    /** The game's own vector for this point. */
    public Object getHandle() {
        throw new IllegalStateException("no game is running");
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getDx() {
        return this.x;
    }

    public double getDy() {
        return this.y;
    }

    public double getDz() {
        return this.z;
    }

    public Vec32 addVector(double dx, double dy, double dz) {
        return new Vec32(this.x + dx, this.y + dy, this.z + dz);
    }

    /**
     * Euclidean distance; for example (0,0,0) to (3,4,0) gives sqrt(9 + 16) = 5. A null other
     * throws NullPointerException.
     */
    public double distanceTo(Vec32 other) {
        return Math.sqrt((other.x - this.x) * (other.x - this.x) + (other.y - this.y) * (other.y - this.y) + (other.z - this.z) * (other.z - this.z));
    }
}
