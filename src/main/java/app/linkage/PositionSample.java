package app.linkage;

/** One sampled position and view direction of a trail. */
class PositionSample {
    final int index;
    final double x;
    final double y;
    final double z;
    final float yaw;
    final float pitch;

    PositionSample(int index, double x, double y, double z, float yaw, float pitch) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
