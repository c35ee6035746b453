package app.linkage;

/**
 * Walks the player to the first unfinished {@link PathMarker}: it turns the movement input towards
 * the marker and marks it reached once the player stands on it.
 */
public class MovementModule extends EventFilter<MovementState> {
    /** How close the player comes to a marker to have reached it. */
    static final double REACH = 0.15;

    public MovementModule(MovementState parent, String name) {
        super(parent, name);
    }

    static PathMarker next() {
        for (PathMarker marker : PathMarker.MARKERS) {
            if (!marker.isFinished()) {
                return marker;
            }
        }
        return null;
    }

    /** Marks the marker reached once the player stands on it. */
    public void onPreUpdate(FlushOnFire event) {
        PathMarker marker = next();
        if (marker != null) {
            TextField2 player = event.getPlayer();
            if (Math.hypot(marker.getX() - player.getX(), marker.getZ() - player.getZ()) < REACH) {
                marker.setReached(true);
            }
        }
    }

    /** Points the movement input at the marker, seen from where the player looks. */
    public void onMovement(ProfileHook event) {
        PathMarker marker = next();
        if (marker == null || marker.isReached()) {
            return;
        }
        TextField2 player = event.getPlayer();
        steer(event, marker.getX() - player.getX(), marker.getZ() - player.getZ(), player.getYaw());
    }

    static void steer(ProfileHook event, double dx, double dz, float yaw) {
        double radians = Math.toRadians(yaw);
        double forward = -dx * Math.sin(radians) + dz * Math.cos(radians);
        double strafe = dx * Math.cos(radians) + dz * Math.sin(radians);
        double length = Math.hypot(forward, strafe);
        if (length < REACH) {
            event.setForward(0.0F);
            event.setStrafe(0.0F);
            return;
        }
        event.setForward((float) (forward / length));
        event.setStrafe((float) (strafe / length));
    }

    @Override
    public void onEnable() {
        stop();
    }

    /** Gives up the markers left. */
    public void stop() {
        for (PathMarker marker : PathMarker.MARKERS) {
            marker.setCancelled(true);
        }
        PathMarker.MARKERS.clear();
    }
}
