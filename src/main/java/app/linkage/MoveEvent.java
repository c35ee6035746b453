/*
 * Carries the player's motion as three mutable parts, so listeners can overwrite any of them;
 * every instance shares one static listener counter.
 */
package app.linkage;

/** The player moves by the given motion. */
public class MoveEvent extends BaseEvent implements Position3 {
    /**
     * One counter for the whole class, returned by both getEventListeners and getListeners.
     */
    private static final UsageCounter listeners = new UsageCounter();
    private double x;
    private double y;
    private double z;

    public MoveEvent(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public void setZ(double z) {
        this.z = z;
    }

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }
}
