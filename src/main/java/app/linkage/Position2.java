package app.linkage;

/** A rotation as yaw and pitch, in degrees. */
public class Position2 {
    private final float yaw;
    private final float pitch;

    public Position2(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
