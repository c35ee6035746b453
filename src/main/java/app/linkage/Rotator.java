package app.linkage;

/** A view that is turned one step at a time, yaw and pitch apart, until it looks at its target within the tolerance. */
public abstract class Rotator {
    protected float yaw;
    protected float pitch;
    protected double tolerance = 1.0;
    private float step = 1.0F;

    public float getStep() {
        return step;
    }

    /** Turns the yaw one step towards the target; true once it is within the tolerance. */
    public abstract boolean tryStepForward();

    /** Turns the pitch one step towards the target; true once it is within the tolerance. */
    public abstract boolean tryStepBoth();
}
