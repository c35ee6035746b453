/*
 * Keeps its own yaw and pitch and moves them towards a target on each onTick call. The two step
 * methods each turn the remaining angle into a velocity, onTick applies both, and it marks the
 * rotation active once both axes are reached. Every target setter only replaces targetYaw and
 * targetPitch. release clears the target so that the next tick settles, and moved hands a frame's
 * camera event to the onMove hook.
 */
package app.linkage;

/**
 * A rotation that the camera settings apply in place of the player's own: each tick it steps its
 * yaw and pitch towards the target, at most {@code speed} degrees at a time. -999 marks no target.
 */
public class RotationController {
    protected float targetYaw = -999.0f;
    protected float targetPitch = -999.0f;
    protected float yawVelocity;
    protected float pitchVelocity;
    protected float stepLimit;
    protected float lastYaw;
    protected float lastPitch;
    private float yaw;
    private float pitch;
    private float speed = 6.0f;
    private float delay;
    private boolean locked;
    private boolean keepYaw;
    private boolean keepPitch;
    private boolean smooth;
    private boolean tracking;
    private boolean acceleration;
    private boolean jitter;
    private boolean active;
    private boolean released;

    /**
     * The target starts equal to the start angles, so the first onTick finds both axes reached and
     * sets active.
     */
    public RotationController(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.setRotation(yaw, pitch);
    }

    public void setRotation(float yaw, float pitch) {
        this.targetYaw = yaw;
        this.targetPitch = pitch;
    }

    public void setTarget(float yaw, float pitch) {
        this.setRotation(yaw, pitch);
    }

    public void setDelta(float yaw, float pitch) {
        this.setRotation(yaw, pitch);
    }

    public void setRotationFrom(Position2 rotation) {
        this.setRotation(rotation.getYaw(), rotation.getPitch());
    }

    public float getPlayerYaw() {
        return this.yaw;
    }

    public float getPlayerPitch() {
        return this.pitch;
    }

    public boolean isIdle() {
        return this.targetYaw == -999.0f && this.targetPitch == -999.0f;
    }

    /** Sets the yaw velocity for this tick; true when the yaw target is reached or there is none. */
    public boolean stepTowardsTargetPitch() {
        if (this.targetYaw == -999.0f || this.keepYaw && this.released) {
            this.yawVelocity = 0.0f;
            return true;
        }
        // The yaw difference goes through MathUtil.wrapDegrees before stepping; the pitch
        // difference is used as it is.
        this.yawVelocity = this.step(MathUtil.wrapDegrees(this.targetYaw - this.yaw));
        return this.yawVelocity == 0.0f;
    }

    /** Sets the pitch velocity for this tick; true when the pitch target is reached or there is none. */
    public boolean stepTowardsTarget() {
        if (this.targetPitch == -999.0f || this.keepPitch && this.released) {
            this.pitchVelocity = 0.0f;
            return true;
        }
        this.pitchVelocity = this.step(this.targetPitch - this.pitch);
        return this.pitchVelocity == 0.0f;
    }

    private float step(float delta) {
        float distance = Math.abs(delta);
        // Within stepLimit the axis counts as reached; a negative stepLimit acts as zero.
        if (distance <= Math.max(this.stepLimit, 0.0f)) {
            return 0.0f;
        }
        float step = this.getStepSize();
        if (this.smooth) {
            // Smoothing halves the remaining distance each tick but moves at least 0.5 degrees, or
            // the whole rest if that is less. With speed 6 and 4 degrees left it steps 2, then 1,
            // then 0.5, then the last 0.5.
            step = Math.max(Math.min(step, distance * 0.5f), Math.min(distance, 0.5f));
        }
        // The step never overshoots. Without smoothing, 20 degrees left at speed 6 gives a step of
        // 6, and 4 degrees left gives 4.
        return Math.signum(delta) * Math.min(step, distance);
    }

    public void turn(float deltaYaw, float deltaPitch) {
        // Mouse deltas are scaled by 0.15, so a delta of 10 turns 1.5 degrees; a positive pitch
        // delta lowers the pitch.
        this.yaw = (float) (this.yaw + deltaYaw * 0.15);
        this.pitch = MathUtil.clamp((float) (this.pitch - deltaPitch * 0.15), -90.0f, 90.0f);
    }

    public void onMove(ScreenDrawEvent event) {
    }

    /** Lets the rotation see the camera movement of a frame, then remembers the camera angles. */
    final void moved(ScreenDrawEvent event) {
        // The hook runs before lastYaw and lastPitch are updated, so it still sees the previous
        // frame's angles in them.
        this.onMove(event);
        this.lastYaw = event.getPosition().getYaw();
        this.lastPitch = event.getPosition().getPitch();
    }

    public void onTick() {
        // Both velocities are computed before either is applied.
        boolean yawReached = this.stepTowardsTargetPitch();
        boolean pitchReached = this.stepTowardsTarget();
        this.yaw += this.yawVelocity;
        // Pitch stays within -90 to 90; yaw is not limited.
        this.pitch = MathUtil.clamp(this.pitch + this.pitchVelocity, -90.0f, 90.0f);
        // Active means that both axes are reached or have no target, and it is worked out again on
        // every tick.
        this.setActive(yawReached && pitchReached);
    }

    /**
     * The step size per tick, in degrees; overriding it changes all stepping, smoothing included.
     */
    public float getStepSize() {
        return this.speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public void setDuration(float duration) {
        this.setDelay(duration);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setKeepYaw(boolean keepYaw) {
        this.keepYaw = keepYaw;
    }

    public void setKeepPitch(boolean keepPitch) {
        this.keepPitch = keepPitch;
    }

    public boolean isSmooth() {
        return this.smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public boolean isTracking() {
        return this.tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isAcceleration() {
        return this.acceleration;
    }

    public void setAcceleration(boolean acceleration) {
        this.acceleration = acceleration;
    }

    public boolean isReverse() {
        return false;
    }

    public boolean isInverted() {
        return false;
    }

    public void setJitter(boolean jitter) {
        this.jitter = jitter;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Drops the target, so the rotation settles and is then finished. */
    void release() {
        // With keepYaw or keepPitch set, the step methods stop that axis from now on, even if a
        // target is set later.
        this.released = true;
        this.setRotation(-999.0f, -999.0f);
    }

    public boolean isFinished() {
        // active keeps its last value until the next onTick, so this is true at once if the last
        // tick had already reached its target.
        return this.released && this.active;
    }
}
