package app.linkage;

/** Stand-in for the game's player entity. There is no game here, so nothing can be read or moved. */
public class TextField2 extends Entity2 {
    public TextField2(Object handle) {
        super(handle);
    }

    public double getMotionY2() {
        return this.getMotionY();
    }

    public float getMoveStrafing() {
        return this.getMoveStrafe();
    }

    public FlagNode getFlag() {
        return this.getMovementInput();
    }

    public double getX() {
        throw new IllegalStateException("no game is running");
    }

    public double getY() {
        throw new IllegalStateException("no game is running");
    }

    public double getZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastX() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getMotionY() {
        throw new IllegalStateException("no game is running");
    }

    public double getVelocityX() {
        throw new IllegalStateException("no game is running");
    }

    public double getVelocityZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getEyeHeight() {
        throw new IllegalStateException("no game is running");
    }

    public float getYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPitch() {
        throw new IllegalStateException("no game is running");
    }

    public float getPrevYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getBodyYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getHeadYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getMoveForward() {
        throw new IllegalStateException("no game is running");
    }

    public float getMoveStrafe() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isOnGround() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInWater() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isTouchingWater() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isFlying() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isSilent() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isCollidedVertically() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isCollidedHorizontally() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isDead() {
        throw new IllegalStateException("no game is running");
    }

    public void setYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setPrevYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setBodyYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setHeadYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setLastPosY(double y) {
        throw new IllegalStateException("no game is running");
    }

    public FlagNode getMovementInput() {
        throw new IllegalStateException("no game is running");
    }

    public boolean hasEffect(NodeRef effect) {
        throw new IllegalStateException("no game is running");
    }

    public GlDepthHolder getEffect(NodeRef effect) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isActive() {
        throw new IllegalStateException("no game is running");
    }

    public String getText() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isFocused() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isEditable() {
        throw new IllegalStateException("no game is running");
    }
}
