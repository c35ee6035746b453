package app.linkage;

/**
 * Holds the rotation that modules apply instead of the player's own and steps it every tick. A
 * released rotation stays applied until it has settled.
 */
public class CameraSettings implements Bindings {
    public static final CameraSettings INSTANCE = new CameraSettings();
    public static final CameraSettings instance = INSTANCE;
    public static final CameraSettings current = INSTANCE;
    public static final CameraSettings gate = INSTANCE;
    public static final CameraSettings option = INSTANCE;

    private RotationController active;

    public boolean isEnabled() {
        return this.active != null;
    }

    public boolean isPresent() {
        return this.active != null;
    }

    public RotationController get() {
        return this.active;
    }

    public RotationController getActive() {
        return this.active;
    }

    public void apply(RotationController rotation) {
        this.active = rotation;
    }

    public void setRotation(RotationController rotation) {
        this.apply(rotation);
    }

    public void release(RotationController rotation) {
        if (rotation != null && this.active == rotation) {
            rotation.release();
        }
    }

    public float getYawOffset() {
        return this.active.getPlayerYaw();
    }

    public float getPitchOffset() {
        return this.active.getPlayerPitch();
    }

    @MethodHint
    public void onTick(TickEvent event) {
        if (this.active == null) {
            return;
        }
        this.active.onTick();
        if (this.active.isFinished()) {
            this.active = null;
        }
    }

    @MethodHint
    public void onDraw(ScreenDrawEvent event) {
        if (this.active != null) {
            this.active.moved(event);
        }
    }
}
