/*
 * Converts between rotation pairs and direction vectors: deltaAngles gives the shortest yaw change
 * and the raw pitch change between two rotations, aimAngles turns the offset between two points
 * into a yaw and pitch, and toDirection turns a yaw and pitch back into a vector.
 */
package app.linkage;

public class AngleMath {
    public static final double RAD_PER_DEG = (Math.PI / 180f);
    public static final double DEG_PER_RAD = (180f / Math.PI);

    public static Position2 deltaAngles(Position2 oldRotation, Position2 newRotation) {
        float yawDelta = MathUtil.wrapDegrees(newRotation.getYaw())
                - MathUtil.wrapDegrees(oldRotation.getYaw());
        // Folds the difference once by 360 into the range (-180, 180]; for example, a wrapped
        // difference of -340 becomes 20.
        if (yawDelta <= -180) yawDelta += 360;
        else if (yawDelta > 180) yawDelta -= 360;
        return new Position2(yawDelta, newRotation.getPitch() - oldRotation.getPitch());
    }

    public static Position2 aimAngles(Vec32 from, Vec32 to, float minYaw, boolean limitPitch) {
        double[] vals = new double[] {
                from.getX() - to.getX(),
                from.getY() - to.getY(),
                from.getZ() - to.getZ()
        };
        double yawRad = Math.atan2(vals[0], -vals[2]);
        double horizontal = Math.sqrt(vals[0] * vals[0] + vals[2] * vals[2]);
        double pitchRad = Math.atan2(vals[1], horizontal);

        // Degrees between the computed yaw and minYaw, folded by MathUtil; when limitPitch is set
        // and this exceeds 90, the pitch is replaced with 90 degrees.
        double yawOffset = Math.abs(MathUtil.wrapDegreesInt((int) ((yawRad * DEG_PER_RAD - minYaw) % 360)));

        try {
            if (limitPitch && yawOffset > 90)
                pitchRad = 90 * RAD_PER_DEG;
        } catch (RenderException e) {
            throw unwrap(e);
        }
        float yaw = (float) (yawRad * DEG_PER_RAD);
        float pitch = (float) (pitchRad * DEG_PER_RAD);
        return new Position2(yaw, pitch);
    }

    public static Vec32 toDirection(Position2 rotations) {
        // 0.017453292F is π/180, so a yaw of 0 becomes -π here.
        float yawRad = -rotations.getYaw() * 0.017453292F - 3.1415927F;
        float pitchRad = -rotations.getPitch() * 0.017453292F;
        float xz = -MathUtil.cos(pitchRad);
        float x =  MathUtil.sin(yawRad) * xz;
        float z =  MathUtil.cos(yawRad) * xz;
        float y =  MathUtil.sin(pitchRad);
        return Vec32.of(x, y, z);
    }

    private static RenderException unwrap(RenderException e) {
        return e;
    }
}
