package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** A point on the ground that the player is walked to; the first unfinished one of {@link #MARKERS} is walked to next. */
public class PathMarker {
    /** The markers to walk to, in order. */
    public static final List<PathMarker> MARKERS = new ArrayList<>();

    private final double x;
    private final double z;
    private boolean persistent;
    private boolean visible;
    private boolean blocking;
    private boolean oneShot;
    private boolean reached;
    private boolean cancelled;
    private double speed;

    public PathMarker(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    /** A persistent marker is not finished when the player reaches it, so it stays the next one. */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** How fast the player is walked to the marker. */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setOneShot(boolean oneShot) {
        this.oneShot = oneShot;
    }

    public boolean isReached() {
        return reached;
    }

    public void setReached(boolean reached) {
        this.reached = reached;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isFinished() {
        return cancelled || reached && !persistent;
    }
}
