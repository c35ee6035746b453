package app.linkage;

/**
 * Turns the camera for the rotation that a module applies: one at a time, stepped each tick and
 * dropped once it has settled.
 */
public class CameraSettings implements Bindings {
    public static final CameraSettings INSTANCE = new CameraSettings();
    private RotationController active;

    public boolean isEnabled() {
        return active != null;
    }

    public boolean isPresent() {
        return active != null;
    }

    public RotationController get() {
        return active;
    }

    public RotationController getActive() {
        return active;
    }

    public void apply(RotationController rotation) {
        active = rotation;
    }

    public void setRotation(RotationController rotation) {
        active = rotation;
    }

    /** Lets go of the rotation if it is the active one; it stays applied until it has settled. */
    public void release(RotationController rotation) {
        if (active == rotation) {
            rotation.release();
        }
    }

    public float getYawOffset() {
        return active.getPlayerYaw();
    }

    public float getPitchOffset() {
        return active.getPlayerPitch();
    }

    /** What the camera points at in the world. */
    public HitResult getHitResult() {
        throw new IllegalStateException("no game is running");
    }

    /** The stack of the item the player uses now. */
    public ValueHandle target() {
        throw new IllegalStateException("no game is running");
    }

    @MethodHint
    public void onTick(TickEvent event) {
        if (active != null) {
            active.onTick();
            if (active.isFinished()) {
                active = null;
            }
        }
    }

    @MethodHint
    public void onDraw(ScreenDrawEvent event) {
        if (active != null) {
            active.moved(event);
        }
    }
}
