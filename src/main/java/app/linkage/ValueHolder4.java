/*
 * Holds an opaque projectile handle and declares getters for its position, previous position,
 * motion, size and state flags. Only getHandle returns; every other accessor throws
 * IllegalStateException. isInstance throws as well, because it only delegates to isOfKind.
 */
package app.linkage;

/** Stand-in for a projectile of the game (arrow, pearl, egg...). There is no game here to read it. */
public class ValueHolder4 {
    /**
     * Kept exactly as given, null included; the constructor does no check.
     */
    private final Object handle;

    public ValueHolder4(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    /**
     * isOfKind and isInstance both take the kind as a plain Object.
     */
    public boolean isOfKind(Object kind) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInstance(Object kind) {
        return this.isOfKind(kind);
    }

    public double getPosX() {
        throw new IllegalStateException("no game is running");
    }

    public double getPosY() {
        throw new IllegalStateException("no game is running");
    }

    public double getPosZ() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Last and previous positions exist only for X and Z; there is no getLastPosY or getPrevPosY.
     */
    public double getLastPosX() {
        throw new IllegalStateException("no game is running");
    }

    public double getLastPosZ() {
        throw new IllegalStateException("no game is running");
    }

    public double getPrevPosX() {
        throw new IllegalStateException("no game is running");
    }

    public double getPrevPosZ() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * getMotionX, getMotionY and getMotionZ give the motion on each axis as doubles.
     */
    public double getMotionX() {
        throw new IllegalStateException("no game is running");
    }

    public double getMotionY() {
        throw new IllegalStateException("no game is running");
    }

    public double getMotionZ() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isDead() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isFlying() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInGround() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isInWater() {
        throw new IllegalStateException("no game is running");
    }

    /** Half the width of the projectile. */
    public float getBorderSize() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * getHeight and getBorderSize return float, while the positions and motion are double.
     */
    public float getHeight() {
        throw new IllegalStateException("no game is running");
    }
}
