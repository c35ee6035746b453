/*
 * Mutable three-component double vector whose operations change the instance in place instead of
 * returning new vectors, with conversions to and from Vec32. It also keeps a static Component2
 * array exposed through a getter and a setter.
 */
package app.linkage;

public class Vector32
{
    public double x;
    public double y;
    public double z;
    /**
     * Shared by all instances; the static block below sets it to a five-slot array whose entries
     * start null.
     */
    private static Component2[] pool;

    static {
        if (getPool() == null) {
            setPool(new Component2[5]);
        }
    }

    public Vector32(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public Vector32() {
        this(0.0, 0.0, 0.0);
    }
    
    /**
     * Copies the three coordinate values, so later changes to either object do not reach the
     * other.
     */
    public Vector32(final Vec32 d3d) {
        this.x = d3d.getX();
        this.y = d3d.getY();
        this.z = d3d.getZ();
    }
    
    public void translate(final double dx, final double dy, final double dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }
    
    public void scale(final double sc) {
        this.x *= sc;
        this.y *= sc;
        this.z *= sc;
    }
    
    public void add(final Vector32 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }
    
    public void subtract(final Vector32 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }
    
    public void subtractComponents(final double x, final double y, final double z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
    }
    
    /**
     * Uses float sine and cosine, so results carry float precision; rotating (0, 1, 0) by pi/2
     * gives roughly (0, 0, -1).
     */
    public void rotateX(final float radians) {
        final float cosv = (float)Math.cos(radians);
        final float sinv = (float)Math.sin(radians);
        final double ny = this.y * cosv + this.z * sinv;
        final double nz = this.z * cosv - this.y * sinv;
        this.y = ny;
        this.z = nz;
    }
    
    /**
     * Leaves y unchanged; rotating (1, 0, 0) by pi/2 gives roughly (0, 0, -1).
     */
    public void rotateY(final float radians) {
        final float cosv = (float)Math.cos(radians);
        final float sinv = (float)Math.sin(radians);
        final double nx = this.x * cosv + this.z * sinv;
        final double nz = this.z * cosv - this.x * sinv;
        this.x = nx;
        this.z = nz;
    }
    
    /**
     * Stores the cross product of first and second, computing into temporaries so this may also be
     * either argument; (1,0,0) and (0,1,0) set (0,0,1).
     */
    public void cross(final Vector32 first, final Vector32 second) {
        final double mx = first.y * second.z - first.z * second.y;
        final double my = second.x * first.z - second.z * first.x;
        final double mz = first.x * second.y - first.y * second.x;
        this.x = mx;
        this.y = my;
        this.z = mz;
    }
    
    /**
     * A zero-length vector makes s infinite and every component NaN, since 0 times infinity is NaN
     * in Java.
     */
    public void normalize() {
        final double len = this.length();
        final double s = 1.0 / len;
        this.x *= s;
        this.y *= s;
        this.z *= s;
    }
    
    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }
    
    public Vec32 toVector() {
        return Vec32.of(this.x, this.y, this.z);
    }
    
    public double distance(final Vector32 o) {
        final double dx = this.x - o.x;
        final double dy = this.y - o.y;
        final double dz = this.z - o.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    public double dot(final Vector32 o) {
        return this.x * o.x + this.y * o.y + this.z * o.z;
    }
    
    public double getX() {
        return this.x;
    }
    
    public void setX(final double x) {
        this.x = x;
    }
    
    public double getY() {
        return this.y;
    }
    
    public void setY(final double y) {
        this.y = y;
    }
    
    public double getZ() {
        return this.z;
    }
    
    public void setZ(final double z) {
        this.z = z;
    }
    
    public static Component2[] getPool() {
        return Vector32.pool;
    }
    
    public static void setPool(final Component2[] pool) {
        Vector32.pool = pool;
    }
}
