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

    public PlayerInventory getInventory() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isHidden() {
        throw new IllegalStateException("no game is running");
    }

    public void setPitch(float pitch) {
        throw new IllegalStateException("no game is running");
    }

    public void setRoll(float roll) {
        throw new IllegalStateException("no game is running");
    }

    public void setZoom(float zoom) {
        throw new IllegalStateException("no game is running");
    }

    public void setPitchOffset(float offset) {
        throw new IllegalStateException("no game is running");
    }

    public void setYawOffset(float offset) {
        throw new IllegalStateException("no game is running");
    }

    public TeamInfo getTeamInfo() {
        throw new IllegalStateException("no game is running");
    }

    public PlayerProfile getProfile() {
        throw new IllegalStateException("no game is running");
    }

    public double getBodyHeight() {
        throw new IllegalStateException("no game is running");
    }

    public double getOffsetY() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isSprinting() {
        throw new IllegalStateException("no game is running");
    }

    public void setSprinting(boolean sprinting) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isSneaking() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isRiding() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInLiquid() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isExcluded() {
        throw new IllegalStateException("no game is running");
    }

    public int getLevel() {
        throw new IllegalStateException("no game is running");
    }

    public FoodData getFoodData() {
        throw new IllegalStateException("no game is running");
    }

    public void setMotionX(double motionX) {
        throw new IllegalStateException("no game is running");
    }

    public void setMotionZ(double motionZ) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isPushable() {
        throw new IllegalStateException("no game is running");
    }

    public double getFeetY() {
        throw new IllegalStateException("no game is running");
    }

    public double distanceAt(double x, double y, double z) {
        throw new IllegalStateException("no game is running");
    }

    public float getArmPitch() {
        throw new IllegalStateException("no game is running");
    }

    public float getArmYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPrevArmPitch() {
        throw new IllegalStateException("no game is running");
    }

    public float getPrevArmYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPrevPitch() {
        throw new IllegalStateException("no game is running");
    }

    public void closeScreen() {
        throw new IllegalStateException("no game is running");
    }

    public void closeContainer() {
        throw new IllegalStateException("no game is running");
    }

    public void closeInventory() {
        throw new IllegalStateException("no game is running");
    }

    public ValueHandle getHeldItem() {
        throw new IllegalStateException("no game is running");
    }

    public BoundingBox boundingBox() {
        return this.getBoundingBox();
    }

    public int getItemUseCount() {
        throw new IllegalStateException("no game is running");
    }

    public int getUseCount() {
        throw new IllegalStateException("no game is running");
    }

    public void setUseCount(int count) {
        throw new IllegalStateException("no game is running");
    }

    public float getSwingProgress(float partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public PlayerInventory inventory() {
        return this.getInventory();
    }

    public boolean isAbsent() {
        return this.isEmpty();
    }

    public boolean isPresent() {
        return !this.isEmpty();
    }

    public boolean isBusy() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isCollided() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isLoaded() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isUsingItem() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isDisabled() {
        throw new IllegalStateException("no game is running");
    }

    public double lastX() {
        return this.getLastX();
    }

    public double lastZ() {
        return this.getLastZ();
    }

    public double motionX() {
        return this.getMotionX();
    }

    public double motionY() {
        return this.getMotionY();
    }

    public double motionZ() {
        return this.getMotionZ();
    }

    public Chest getChest() {
        throw new IllegalStateException("no game is running");
    }

    public Chest getContainer() {
        throw new IllegalStateException("no game is running");
    }

    public ValueHandle getCarried() {
        throw new IllegalStateException("no game is running");
    }

    public double posX() {
        return this.getX();
    }

    public double posY() {
        return this.getY();
    }

    public double posZ() {
        return this.getZ();
    }
}
