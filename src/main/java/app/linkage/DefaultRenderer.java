package app.linkage;

/**
 * Keeps its own yaw and pitch apart from the client rotation and, each tick, steers them toward a
 * target through yaw and pitch velocities inherited from RotationController. onTick does nothing
 * while the local player is dead or, when delayed, while a screen is open. Otherwise it picks a
 * target in applyTargetRotation, runs the yaw step then the pitch step, and marks itself active
 * only when both report arrival and both velocities are below 1. In rotating mode yaw and pitch
 * are offsets added to the client rotation rather than absolute angles, and setRotating converts
 * between the two forms.
 */
public class DefaultRenderer extends RotationController {
    /**
     * Target used in rotating mode, where yaw and pitch are offsets, so zero means matching the
     * client rotation exactly.
     */
    private static final Position2 ZERO_ROTATION = new Position2(0.0f, 0.0f);
    private MutableColor color;
    private float pitch;
    private Position2 targetRotation;
    private Vec32 targetPosition;
    private double speed;
    private boolean rotating;
    private MutableColor outlineColor;
    private boolean delayed = false;
    private float yaw;
    private boolean locked;

    /**
     * In rotating mode pitch is an offset, so the rendered value is the client pitch plus it;
     * otherwise pitch is absolute.
     */
    public float getRenderPitch() {
        return this.rotating ? GameClient.getRotation().getPitch() + this.pitch : this.pitch;
    }

    public float getRenderYaw() {
        return this.rotating ? GameClient.getRotation().getYaw() + this.yaw : this.yaw;
    }

    @Override
    public float getPlayerPitch() {
        return this.pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    @Override
    public boolean isIdle() {
        return !this.rotating;
    }

    public double getSpeed() {
        return this.speed;
    }

    public boolean isDelayed() {
        return this.delayed;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setRotating(boolean rotating) {
        // Conversion runs only on a real mode change, so repeated calls with the same value leave
        // yaw and pitch untouched.
        if (this.rotating != rotating) {
            if (rotating) {
                TextField2 entityPlayer = GameClient.getLocalPlayer();
                // The correction is a multiple of 360 that brings yawDiff into -180..180, e.g.
                // player yaw 370 and own yaw 0 give yawDiff 370, correction -360 and a player yaw
                // of 10.
                float yawDiff = entityPlayer.getYaw() - this.yaw;
                float pitchDiff = entityPlayer.getPitch() - this.pitch;
                float correction = 0.0f;
                while (yawDiff + correction > 180.0f) {
                    correction -= 360.0f;
                }
                while (yawDiff + correction < -180.0f) {
                    correction += 360.0f;
                }
                if (correction != 0.0f) {
                    // The prev, body and head yaw get the same shift so they stay consistent with
                    // the new yaw.
                    entityPlayer.setYaw(entityPlayer.getYaw() + correction);
                    entityPlayer.setPrevYaw(entityPlayer.getPrevYaw() + correction);
                    entityPlayer.setBodyYaw(entityPlayer.getBodyYaw() + correction);
                    entityPlayer.setHeadYaw(entityPlayer.getHeadYaw() + correction);
                }
                // Stores the negated, wrapped difference as the offset, using the uncorrected
                // yawDiff.
                this.yaw = MathUtil.wrapAngle(-yawDiff);
                this.pitch = MathUtil.clamp(-pitchDiff, -90.0f, 90.0f);
            } else {
                // Leaving rotating mode turns the offsets back into absolute angles by adding the
                // client rotation.
                this.yaw += GameClient.getRotation().getYaw();
                this.pitch += GameClient.getRotation().getPitch();
            }
            this.setActive(false);
        }
        this.rotating = rotating;
    }

    @Override
    public boolean stepTowardsTargetPitch() {
        if (this.targetYaw == -999.0f) {
            return true;
        }
        float partialTicks = GameClient.getTimer().getPartialTicks();
        int yawVelocityStep = (int)this.yawVelocity;
        int pitchVelocityStep = (int)this.pitchVelocity;
        // Partial ticks 0 give base 0.2 and unit 0.064, partial ticks 1 give base 0.8 and unit
        // 4.096.
        float base = partialTicks * 0.6f + 0.2f;
        float unit = base * base * base * 8.0f;
        float yawOffset = yawVelocityStep * unit;
        float pitchOffset = pitchVelocityStep * unit;
        // Predicts where yaw ends up once the current truncated velocity is applied, using the
        // same 0.15 scale as turn.
        float nextYaw = (float)(this.getPlayerYaw() + yawOffset * 0.15);
        float nextPitch = (float)(this.getPlayerPitch() + pitchOffset * 0.15);
        double yawDelta = MathUtil.wrapDegrees((this.targetYaw - nextYaw) % 360.0f);
        double pitchDelta = MathUtil.wrapDegrees((this.targetPitch - nextPitch) % 360.0f);
        double absYawDelta = Math.abs(yawDelta);
        double absPitchDelta = Math.abs(pitchDelta);
        double step = this.getStepSize();
        step *= 0.25;
        // If pitchDelta is 0 the ratio is infinite, or NaN when both are 0, and neither is below
        // 1, so no scaling happens.
        double ratio = absYawDelta / absPitchDelta;
        boolean acceleration = this.isAcceleration();
        boolean reverse = this.isReverse();
        boolean tracking = this.isTracking();
        boolean smooth = this.isSmooth();
        boolean inverted = this.isInverted();
        // When yaw has less distance to cover than pitch, its step shrinks in proportion.
        if (acceleration && ratio < 1.0) {
            step *= ratio;
        }
        float stepBase = GameClient.getTimer().getPartialTicks() * 0.6f + 0.2f;
        float stepUnit = (float)(0.0 + stepBase * stepBase * stepBase * 8.0f * 0.15);
        // Continues only while the remaining delta, counted in stepUnits and rounded, exceeds
        // stepLimit in the same units (floored at 0); otherwise it reports arrival and leaves the
        // velocity unchanged.
        if (Math.round(absYawDelta / stepUnit) > Math.max(this.stepLimit / stepUnit, 0.0f)) {
            // Only the first set flag applies. Reverse scales by (225 + delta) / 180, so 45
            // degrees gives 1.5, and smooth adds 5% of the delta.
            if (reverse) {
                step *= (225.0 + absYawDelta) / 180.0;
            } else if (smooth) {
                step += absYawDelta * 0.05;
            } else if (inverted) {
                // With the delta measured in units of 150 degrees, 0 gives 0.3 (raised to 1), 150
                // gives 1.3 and 300 gives 5.7.
                double scaled = absYawDelta / 150.0;
                double offset = 1.3;
                double weight = 1.7;
                step *= Math.max(1.0, offset + (weight + 1.0) * Math.pow(scaled - 1.0, 3.0) + weight * Math.pow(scaled - 1.0, 2.0));
            }
        } else {
            return true;
        }
        // Tracking caps each change at the remaining delta in stepUnits; without it the full step
        // is added toward the target.
        if (tracking) {
            if (yawDelta > 0.0) {
                this.yawVelocity = (float)(this.yawVelocity + Math.min(step, yawDelta / stepUnit));
            } else {
                this.yawVelocity = (float)(this.yawVelocity - Math.min(step, Math.abs(yawDelta / stepUnit)));
            }
        } else if (yawDelta > 0.0) {
            this.yawVelocity = (float)(this.yawVelocity + step);
        } else {
            this.yawVelocity = (float)(this.yawVelocity - step);
        }
        return false;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        // Dropping the world point stops applyTargetRotation from re-aiming at it on later ticks.
        this.targetPosition = null;
        super.setRotation(yaw, pitch);
    }

    public MutableColor getOutlineColor() {
        return this.outlineColor;
    }

    public void setOutlineColor(MutableColor mutableColor) {
        this.outlineColor = mutableColor;
    }

    public void setTarget(double x, double y, double z) {
        this.setTargetPosition(Vec32.of(x, y, z));
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public boolean stepTowardsTarget() {
        if (this.targetPitch == -999.0f) {
            return true;
        }
        float currentPitch = this.getPlayerPitch();
        // Exactly -90 is nudged to -89.99; every other pitch is used as is.
        if (currentPitch == -90.0f) {
            currentPitch = -89.99f;
        }
        float partialTicks = GameClient.getTimer().getPartialTicks();
        int yawVelocityStep = (int)this.yawVelocity;
        int pitchVelocityStep = (int)this.pitchVelocity;
        float base = partialTicks * 0.6f + 0.2f;
        float unit = base * base * base * 8.0f;
        float yawOffset = yawVelocityStep * unit;
        float pitchOffset = pitchVelocityStep * unit;
        float nextYaw = (float)(this.getPlayerYaw() + yawOffset * 0.15);
        float nextPitch = (float)(currentPitch + pitchOffset * 0.15);
        double yawDelta = MathUtil.wrapDegrees((this.targetYaw - nextYaw) % 360.0f);
        double pitchDelta = MathUtil.wrapDegrees((this.targetPitch - nextPitch) % 360.0f);
        double absYawDelta = Math.abs(yawDelta);
        double absPitchDelta = Math.abs(pitchDelta);
        double step = this.getStepSize();
        step *= 0.25;
        double ratio = absPitchDelta / absYawDelta;
        boolean acceleration = this.isAcceleration();
        boolean reverse = this.isReverse();
        boolean tracking = this.isTracking();
        boolean smooth = this.isSmooth();
        boolean inverted = this.isInverted();
        if (acceleration && ratio < 1.0) {
            step *= ratio;
        }
        float stepBase = GameClient.getTimer().getPartialTicks() * 0.6f + 0.2f;
        float stepUnit = (float)(0.0 + stepBase * stepBase * stepBase * 8.0f * 0.15);
        if (Math.round(absPitchDelta / stepUnit) > Math.max(this.stepLimit / stepUnit, 0.0f)) {
            if (reverse) {
                step *= (135.0 + absPitchDelta) / 90.0;
            } else if (smooth) {
                step += absPitchDelta * 0.05;
            } else if (inverted) {
                double scaled = absPitchDelta / 75.0;
                double offset = 1.3;
                double weight = 1.7;
                step *= Math.max(1.0, offset + (weight + 1.0) * Math.pow(scaled - 1.0, 3.0) + weight * Math.pow(scaled - 1.0, 2.0));
            }
        } else {
            return true;
        }
        if (tracking) {
            if (pitchDelta > 0.0) {
                this.pitchVelocity = (float)(this.pitchVelocity + Math.min(step, pitchDelta / stepUnit));
            } else {
                this.pitchVelocity = (float)(this.pitchVelocity - Math.min(step, Math.abs(pitchDelta / stepUnit)));
            }
        } else if (pitchDelta > 0.0) {
            this.pitchVelocity = (float)(this.pitchVelocity + step);
        } else {
            this.pitchVelocity = (float)(this.pitchVelocity - step);
        }
        return false;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    @Override
    public void turn(float deltaYaw, float deltaPitch) {
        // Input is scaled by 0.15, pitch moves opposite to deltaPitch and is clamped to -90..90,
        // so deltaYaw 10 adds 1.5.
        this.yaw = (float)(this.yaw + deltaYaw * 0.15);
        this.pitch = (float)(this.pitch - deltaPitch * 0.15);
        this.pitch = MathUtil.clamp(this.pitch, -90.0f, 90.0f);
    }

    public boolean isPaused() {
        return this.rotating;
    }

    public MutableColor getColor() {
        return this.color;
    }

    /**
     * Checked in priority order: rotating mode, then a world point (re-aimed on every call), then
     * a fixed rotation. With none set, the current target stays.
     */
    public void applyTargetRotation() {
        if (this.rotating) {
            this.setRotationFrom(ZERO_ROTATION);
        } else if (this.targetPosition != null) {
            this.setRotationFrom(this.getRotationTo(this.targetPosition));
        } else if (this.targetRotation != null) {
            this.setRotationFrom(this.targetRotation);
        }
    }

    public void setTargetPosition(Vec32 vec32) {
        // A point and a fixed rotation are exclusive; setting a point clears the rotation.
        this.targetRotation = null;
        this.targetPosition = vec32;
    }

    @Override
    public float getPlayerYaw() {
        return this.yaw;
    }

    @Override
    public void onMove(ScreenDrawEvent screenDrawEvent) {
        if (this.rotating) {
            // The change in client rotation since the last recorded one.
            float yawOffset = screenDrawEvent.getPosition().getYaw() - this.lastYaw;
            float pitchOffset = screenDrawEvent.getPosition().getPitch() - this.lastPitch;
            // Applied only when it brings the offset closer to zero. Yaw 10 with change 4 becomes
            // 6, while change -4 would give 14 and is skipped.
            if (Math.abs(this.yaw - yawOffset) < Math.abs(this.yaw)) {
                this.yaw -= yawOffset;
            }
            if (Math.abs(this.pitch - pitchOffset) < Math.abs(this.pitch)) {
                this.pitch -= pitchOffset;
            }
        }
    }

    public Position2 getRotationTo(Vec32 actualEndVec) {
        TextField2 entityPlayer = GameClient.getLocalPlayer();
        // Aims from feet height when Config3's cached value is 13 or less, and from eye height
        // otherwise.
        double eyeHeight = Config3.getCachedValue() <= 13 ? 0.0 : entityPlayer.getEyeHeight();
        Vec32 targetVec = Vec32.of(actualEndVec.getX(), actualEndVec.getY(), actualEndVec.getZ());
        // The player's own yaw is passed as the reference angle for the result.
        return AngleMath.aimAngles(Vec32.of(entityPlayer.getX(), entityPlayer.getY() + eyeHeight, entityPlayer.getZ()), targetVec, this.getPlayerYaw(), false);
    }

    @Override
    public void onTick() {
        if (GameClient.getLocalPlayer().isDead()) {
            return;
        }
        // Pausing on an open screen only happens when delayed is set.
        if (this.delayed ? GameClient.getScreenState().isOpen() : false) {
            return;
        }
        this.applyTargetRotation();
        boolean yawReached = this.stepTowardsTargetPitch();
        boolean pitchReached = this.stepTowardsTarget();
        boolean settled = yawReached && pitchReached && Math.abs(this.yawVelocity) < 1.0f && Math.abs(this.pitchVelocity) < 1.0f;
        if (!this.rotating && settled && !this.isIdle()) {
            this.setRotating(true);
            return;
        }
        // Active stays true only while both axes have arrived and both velocities are below 1.
        this.setActive(settled);
    }

    public void setColor(MutableColor mutableColor) {
        this.color = mutableColor;
    }

    public DefaultRenderer() {
        // Targets come from the client rotation, and own yaw and pitch start equal to those
        // targets.
        super(GameClient.getRotation().getYaw(), GameClient.getRotation().getPitch());
        this.color = new MutableColor(16756275);
        this.outlineColor = new MutableColor(0xFFFFFF);
        this.yaw = this.targetYaw;
        this.pitch = this.targetPitch;
        this.speed = 3.0;
    }

    public DefaultRenderer(float yaw, float pitch) {
        // Targets are the given angles, while own yaw and pitch start from the client's current
        // rotation, so the controller steps from there.
        super(yaw, pitch);
        this.color = new MutableColor(16756275);
        this.outlineColor = new MutableColor(0xFFFFFF);
        this.yaw = GameClient.getRotation().getYaw();
        this.pitch = GameClient.getRotation().getPitch();
        this.speed = 3.0;
    }
}
