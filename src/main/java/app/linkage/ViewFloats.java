/*
 * Declares accessors for a living entity over a handle passed to Entity2: name and display name,
 * rotation and field of view, health and attributes, held and worn items, effects, riding and
 * world, and several flags. Every method throws IllegalStateException. getEyeVector and
 * getLookVector throw as well, because they only forward to getEyePosition and getLook. No caller
 * can get a value from any method here.
 */
package app.linkage;

/** Stand-in for a living entity of the game (a player, a mob) as the camera follows it. There is no game here. */
public class ViewFloats extends Entity2 {
    /**
     * The handle goes straight to Entity2 without a check; ViewFloatsAdapter builds its handle
     * from another instance's getHandle().
     */
    public ViewFloats(Object handle) {
        super(handle);
    }

    public float getRollValue() {
        throw new IllegalStateException("no game is running");
    }

    public String getName() {
        throw new IllegalStateException("no game is running");
    }

    /** The name as the game shows it, with its formatting. */
    public String getDisplayName() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * getPitchValue reads the pitch, setPitchOut and setPitchRaw are separate writers, and
     * getRenderPitch with setRenderPitch is another pair.
     */
    public float getPitchValue() {
        throw new IllegalStateException("no game is running");
    }

    public float getFov() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * getDeltaX and getDeltaY form a pair with no Z counterpart in this class.
     */
    public double getDeltaX() {
        throw new IllegalStateException("no game is running");
    }

    public double getDeltaY() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * setYawOut, setRollOut and setPitchOut each take one float and return nothing; like every
     * method here, they throw before using it.
     */
    public void setYawOut(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setRollOut(float roll) {
        throw new IllegalStateException("no game is running");
    }

    public void setPitchOut(float pitch) {
        throw new IllegalStateException("no game is running");
    }

    public void setPitchRaw(float pitch) {
        throw new IllegalStateException("no game is running");
    }

    public Team getCreatureAttribute() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * The result type is ValueHandle, whose shown readers throw too, except isEmptyValue, which
     * returns true on a null handle.
     */
    public ValueHandle getHeldItem() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isOnGround() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInvisible() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * getWorld and getRidingEntity return the wrapper types World and Entity2 rather than raw
     * handles.
     */
    public World getWorld() {
        throw new IllegalStateException("no game is running");
    }

    public Entity2 getRidingEntity() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * partialTicks reaches getLook and getEyePosition unchanged through getLookVector and
     * getEyeVector.
     */
    public Vec32 getLook(float partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public Vec32 getEyePosition(float partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public float getHealth() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Takes the attribute as a plain Object, so nothing checks its type at compile time.
     */
    public TimeAccessor getAttribute(Object attribute) {
        throw new IllegalStateException("no game is running");
    }

    public float getMaxHealth() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isReady() {
        throw new IllegalStateException("no game is running");
    }

    public float getMargin() {
        throw new IllegalStateException("no game is running");
    }

    public float getScale() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's stacks the entity wears. */
    public java.util.List<Object> getTargets() {
        throw new IllegalStateException("no game is running");
    }

    public float getPrevYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getRenderYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getRenderPitch() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Alias of getEyePosition: same argument, same result, same exception.
     */
    public Vec32 getEyeVector(float partialTicks) {
        return this.getEyePosition(partialTicks);
    }

    /**
     * Alias of getLook: same argument, same result, same exception.
     */
    public Vec32 getLookVector(float partialTicks) {
        return this.getLook(partialTicks);
    }

    /**
     * isMarked and setMarked form the only read-write flag pair; isRenderable, isIgnored,
     * isFullOpacity, isAlert and isFlagged have no setters here.
     */
    public boolean isMarked() {
        throw new IllegalStateException("no game is running");
    }

    public void setMarked(boolean marked) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isRenderable() {
        throw new IllegalStateException("no game is running");
    }

    public int getLevel() {
        throw new IllegalStateException("no game is running");
    }

    public java.util.List<GlDepthHolder> getEffects() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isIgnored() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isFullOpacity() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isAlert() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isFlagged() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Writers for the values read by getRenderYaw and getRenderPitch; distinct from setYawOut and
     * setPitchOut.
     */
    public void setRenderYaw(float yaw) {
        throw new IllegalStateException("no game is running");
    }

    public void setRenderPitch(float pitch) {
        throw new IllegalStateException("no game is running");
    }
}
