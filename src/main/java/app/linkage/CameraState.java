/*
 * Gives the point the world is drawn from, the camera's turn and view matrix, and the game's
 * renderer for an entity's kind, all read from the running game. While no game is running, each
 * reading method ends in an IllegalStateException, either at once or through renderX, renderY or
 * renderZ. The static get-prefixed methods and the instance getX, getY and getZ call one of those
 * three, so they throw the same way.
 */
package app.linkage;

/**
 * Stand-in for the game's render manager: the point the world is drawn from. There is no game
 * here, so the point cannot be read.
 */
public class CameraState {
    /**
     * The object given to the constructor, kept as it was passed.
     */
    private final Object handle;

    public CameraState(Object handle) {
        this.handle = handle;
    }

    /**
     * The static and instance position getters below lead here or to renderY or renderZ, so
     * callers must expect this exception from any of them.
     */
    public static double renderX() {
        throw new IllegalStateException("no game is running");
    }

    public static double renderY() {
        throw new IllegalStateException("no game is running");
    }

    public static double renderZ() {
        throw new IllegalStateException("no game is running");
    }

    public static double getRenderX() {
        return renderX();
    }

    public static double getRenderY() {
        return renderY();
    }

    public static double getRenderZ() {
        return renderZ();
    }

    public double getX() {
        return renderX();
    }

    public double getY() {
        return renderY();
    }

    public double getZ() {
        return renderZ();
    }

    public static double getInterpolatedYaw() {
        return renderX();
    }

    public static double getLastYaw() {
        return renderY();
    }

    public static double getLastPitch() {
        return renderZ();
    }

    public static double getDistance() {
        throw new IllegalStateException("no game is running");
    }

    /**
     * Reports the view as an ItemMatrix; it throws like the position reads.
     */
    public ItemMatrix getViewMatrix() {
        throw new IllegalStateException("no game is running");
    }

    /** The game's renderer of the entity's kind. */
    public EntityModelRenderer forEntity(Entity2 entity) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isBlocked() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isActive() {
        throw new IllegalStateException("no game is running");
    }

    public float getYaw() {
        throw new IllegalStateException("no game is running");
    }

    public float getPitch() {
        throw new IllegalStateException("no game is running");
    }

    public ItemMatrix getRotation() {
        throw new IllegalStateException("no game is running");
    }
}
