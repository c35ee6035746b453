/*
 * Wraps an opaque handle. Kind checks use Class.isInstance, and null tests and identity equality
 * and hashing also work from the handle. Every read or write of game data (position, motion, size,
 * flags, id, name) throws IllegalStateException. Members built on those reads, such as the
 * coordinate distanceTo, getPosition, getCollisionBox, the getLastPos getters and getPosX, throw
 * as well. Nine kind-check aliases all forward to matchesKind.
 */
package app.linkage;

import java.util.UUID;

/** Stand-in for an entity of the game, around the game's entity object. There is no game here to read it. */
public class Entity2 {
    /**
     * May be null; isEmpty, isMissing and isNull report that case, and isEntity reports the
     * opposite.
     */
    private final Object handle;

    public Entity2(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /** Whether the entity is of the given kind, a class of the game. */
    public boolean matchesKind(Class<?> kind) {
        // Throws NullPointerException if kind is null; a null handle matches no kind, because
        // isInstance(null) is false.
        return kind.isInstance(this.handle);
    }

    /**
     * hasFlag, matchesFilter, isInstanceOf, isOf, matches, isOfKind, has, isInstance and isType
     * all pass kind to matchesKind unchanged.
     */
    public boolean hasFlag(Class<?> kind) {
        return matchesKind(kind);
    }

    public void setInvisible(boolean invisible) {
        // Writes throw just like the reads, so no state is ever stored through this wrapper.
        throw new IllegalStateException("no game is running");
    }

    public void resetBounds() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the entity is one the add-on leaves alone, as the game marks it. */
    public boolean isExcluded() {
        throw new IllegalStateException("no game is running");
    }

    public BoundingBox getCollisionBox() {
        // Delegates to getBoundingBox, so it throws the same IllegalStateException.
        return this.getBoundingBox();
    }

    public double getPrevPosX() {
        throw new IllegalStateException("no game is running");
    }

    public double getPrevPosY() {
        throw new IllegalStateException("no game is running");
    }

    public double getPrevPosZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getPosX2() {
        throw new IllegalStateException("no game is running");
    }

    public double getPosY() {
        throw new IllegalStateException("no game is running");
    }

    public double getPosZ() {
        throw new IllegalStateException("no game is running");
    }

    public UUID getUuid() {
        throw new IllegalStateException("no game is running");
    }

    public float getFallDistance() {
        throw new IllegalStateException("no game is running");
    }

    public BoundingBox getBoundingBox() {
        throw new IllegalStateException("no game is running");
    }

    @Override
    public boolean equals(Object other) {
        // Two wrappers are equal only when they hold the very same handle object, compared by
        // reference and not by the handle's equals; two empty wrappers are therefore equal.
        return other instanceof Entity2 && ((Entity2) other).handle == this.handle;
    }

    @Override
    public int hashCode() {
        // Uses the identity hash, to agree with the reference test in equals; a null handle hashes
        // to 0.
        return System.identityHashCode(this.handle);
    }

    public boolean matchesFilter(Class<?> kind) {
        return this.matchesKind(kind);
    }

    public boolean isInstanceOf(Class<?> kind) {
        return this.matchesKind(kind);
    }

    public boolean isOf(Class<?> kind) {
        return this.matchesKind(kind);
    }

    /**
     * handle(), getRaw and getHandle all return the same field.
     */
    public Object handle() {
        return this.handle;
    }

    /** Whether there is no entity behind this wrapper. */
    public boolean isEmpty() {
        return this.handle == null;
    }

    public boolean isMissing() {
        return this.isEmpty();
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

    public float getYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPitch() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isDead() {
        throw new IllegalStateException("no game is running");
    }

    /** Whether the entity stands in a block of the given kind, a class of the game. */
    public boolean isImmersedIn(Class<?> kind) {
        throw new IllegalStateException("no game is running");
    }

    public double getLastTickX() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastTickZ() {
        throw new IllegalStateException("no game is running");
    }

    public float getHeight() {
        throw new IllegalStateException("no game is running");
    }

    public float getWidth() {
        throw new IllegalStateException("no game is running");
    }

    public double getTrackedX() {
        throw new IllegalStateException("no game is running");
    }

    public double getTrackedZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getNextX() {
        throw new IllegalStateException("no game is running");
    }

    public double getNextZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getMotionX() {
        throw new IllegalStateException("no game is running");
    }

    public double getMotionZ() {
        throw new IllegalStateException("no game is running");
    }

    public float getCollisionBorderSize() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Unlike the coordinate overload below, this throws directly without computing anything.
     */
    public float distanceTo(Entity2 other) {
        throw new IllegalStateException("no game is running");
    }

    public double distanceTo(double x, double y, double z) {
        // Straight-line distance from the root of the summed squared offsets; offsets 3, 4 and 0
        // give 5. In practice it throws first, because getX throws.
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public boolean canSee(Entity2 other) {
        throw new IllegalStateException("no game is running");
    }

    public boolean canRiderInteract() {
        throw new IllegalStateException("no game is running");
    }

    public boolean canBeCollidedWith() {
        throw new IllegalStateException("no game is running");
    }

    public int getId() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastX() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastY() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastZ() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isNull() {
        return this.handle == null;
    }

    public Vec32 getPosition() {
        // Reads x, y and z through getters that throw, so Vec32.of is never reached.
        return Vec32.of(getX(), getY(), getZ());
    }

    public boolean isPotionActive(Object potion) {
        throw new IllegalStateException("no game is running");
    }

    public GlDepthHolder getActivePotionEffect(Object potion) {
        throw new IllegalStateException("no game is running");
    }

    public boolean matches(Class<?> kind) {
        return this.matchesKind(kind);
    }

    public int getFireTicks() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isValid() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isOfKind(Class<?> kind) {
        return this.matchesKind(kind);
    }

    public boolean has(Class<?> kind) {
        return this.matchesKind(kind);
    }

    public boolean isInstance(Class<?> kind) {
        return this.matchesKind(kind);
    }

    public boolean isType(Class<?> kind) {
        return this.matchesKind(kind);
    }

    /**
     * getLastPosX, getLastPosY and getLastPosZ forward to the getPrevPos getters, and getPosX
     * forwards to getX, so all four throw.
     */
    public double getLastPosX() {
        return this.getPrevPosX();
    }

    public double getLastPosY() {
        return this.getPrevPosY();
    }

    public double getLastPosZ() {
        return this.getPrevPosZ();
    }

    public double getPosX() {
        return this.getX();
    }

    public Object getRaw() {
        return this.handle;
    }

    public String getCustomName() {
        throw new IllegalStateException("no game is running");
    }

    public double getEyeHeight() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Gives the inverse of isEmpty; true whenever a handle is present.
     */
    public boolean isEntity() {
        return this.handle != null;
    }

    public boolean isInvalid() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInLava() {
        throw new IllegalStateException("no game is running");
    }
}
