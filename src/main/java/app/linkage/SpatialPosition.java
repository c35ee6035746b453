/*
 * Holds a mutable point with yaw, pitch and creation time, plus distance and aiming helpers.
 * getRotationsTo turns two points into yaw and pitch, toLookVector turns those back into a
 * direction, and getRayTraceDistance chains both with getEyePosition and getBoundingBox to test a
 * line from one position's eyes against another's box. Distances go through MathUtil.length, the
 * horizontal ones dropping Y.
 */
package app.linkage;

public class SpatialPosition {
   private static int initFlag;
   private double posZ;
   private double posX;
   private double posY;
   private float yaw;
   private float pitch;
   private final long creationTime = System.currentTimeMillis();

   static {
      // Runs once when the class loads, setting initFlag to 58 while it holds its default 0.
      if(getInitFlag() == 0) {
         setInitFlag(58);
      }

   }

   public double horizontalDistanceToEntity(EntityHolder entity) {
      // Only X and Z are compared, and the entity's X comes from getPosX2.
      return MathUtil.length(new double[]{entity.getPosX2() - this.posX, entity.getPosZ() - this.posZ});
   }

   public SpatialPosition(double x, double y, double z, float yaw, float pitch) {
      this.posX = x;
      this.posY = y;
      this.posZ = z;
      this.yaw = yaw;
      this.pitch = pitch;
   }

   public float getPitch() {
      return this.pitch;
   }

   public double getPosY() {
      return this.posY;
   }

   // Player-sized box (0.6 wide, 1.8 tall) standing at the given feet position.
   public static BoundingBox getBoundingBox(double x, double y, double z) {
      return BoundingBox.of(x - 0.3D, y, z - 0.3D, x + 0.3D, y + 1.8D, z + 0.3D);
   }

   /**
    * Leaves yaw and pitch at 0.
    */
   public SpatialPosition(double x, double y, double z) {
      this.posX = x;
      this.posY = y;
      this.posZ = z;
   }

   public void setPitch(float pitch) {
      this.pitch = pitch;
   }

   public double distanceToEntity(EntityHolder entity) {
      return MathUtil.length(new double[]{entity.getPosX2() - this.posX, entity.getPosY() - this.posY, entity.getPosZ() - this.posZ});
   }

   // Returns {yaw, pitch} in degrees needed to look from the first point at the second.
   public static float[] getRotationsTo(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
      double dx = toX - fromX;
      double dy = toY - fromY;
      double dz = toZ - fromZ;
      double horizontal = MathUtil.sqrt(dx * dx + dz * dz);
      // Yaw 0 faces +Z and grows towards -X: dx 1, dz 1 gives -atan(1) = -45; pitch is negative
      // when the target is higher.
      float yaw = (float)Math.toDegrees(-Math.atan(dx / dz));
      float pitch = (float)(-Math.toDegrees(Math.atan(dy / horizontal)));
      // For targets behind (dz < 0), yaw is rebuilt from dz/dx: dx -1, dz -1 gives 90 + 45 = 135,
      // and dx 1, dz -1 gives -90 - 45 = -135.
      if(dz < 0.0D) {
         if(dx < 0.0D) {
            yaw = (float)(90.0D + Math.toDegrees(Math.atan(dz / dx)));
         } else if(dx > 0.0D) {
            yaw = (float)(-90.0D + Math.toDegrees(Math.atan(dz / dx)));
         }
      }

      return new float[]{yaw, pitch};
   }

   public double getPosX() {
      return this.posX;
   }

   public void setYaw(float yaw) {
      this.yaw = yaw;
   }

   public double horizontalDistanceTo(SpatialPosition other) {
      return MathUtil.length(new double[]{other.posX - this.posX, other.posZ - this.posZ});
   }

   public void setPosX(double x) {
      this.posX = x;
   }

   public void setPosZ(double z) {
      this.posZ = z;
   }

   public void setPosition(double x, double y, double z) {
      this.posX = x;
      this.posY = y;
      this.posZ = z;
   }

   public long getCreationTime() {
      return this.creationTime;
   }

   public void setPosY(double y) {
      this.posY = y;
   }

   // Casts a ray from the eyes of "from" towards "to" and returns the distance to the
   // point where it hits the target's slightly expanded box, or 0 if it misses.
   public static double getRayTraceDistance(SpatialPosition from, SpatialPosition to) {
      // The line starts 1.62 above from's feet, but its direction is aimed feet to feet.
      Vec3 eye = getEyePosition(from);
      float[] rotations = getRotationsTo(from.getPosX(), from.getPosY(), from.getPosZ(), to.getPosX(), to.getPosY(), to.getPosZ());
      Vec3 look = toLookVector(rotations[0], rotations[1]);
      // Scaling the unit direction by Double.MAX_VALUE pushes the end point as far out as a double
      // allows.
      Vec3 end = eye.add(look.getX() * Double.MAX_VALUE, look.getY() * Double.MAX_VALUE, look.getZ() * Double.MAX_VALUE);
      BoundingBox box = getBoundingBox(to.getPosX(), to.getPosY(), to.getPosZ());

      HitResult hit;
      try {
         // The 0.1 margin on each axis widens the target box before the line is tested.
         hit = box.expand(0.1D, 0.1D, 0.1D).calculateIntercept(eye, end);
      } catch (RenderException e) {
         throw passThrough(e);
      }

      boolean isHit;
      label46: {
         try {
            // A null result from calculateIntercept counts as a miss, the same as isHit returning
            // false.
            if(hit != null) {
               isHit = hit.isHit();
               break label46;
            }
         } catch (RenderException e) {
            throw passThrough(e);
         }

         isHit = false;
      }

      boolean hitFound;
      label61: {
         try {
            if(isHit) {
               hitFound = true;
               break label61;
            }
         } catch (RenderException e) {
            throw passThrough(e);
         }

         hitFound = false;
      }

      // On a hit the value is the dot product of the eye position and the hit point, otherwise 0.
      return hitFound?eye.dot(hit.getHitVec()):0.0D;
   }

   // Converts yaw and pitch in degrees into a unit direction vector.
   private static Vec3 toLookVector(float yaw, float pitch) {
      // 0.017453292 is pi/180, turning degrees into radians; subtracting pi flips yaw by half a
      // turn, so yaw 0, pitch 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
      float yawCos = MathUtil.cos(-yaw * 0.017453292F - 3.1415927F);
      float yawSin = MathUtil.sin(-yaw * 0.017453292F - 3.1415927F);
      float pitchCos = -MathUtil.cos(-pitch * 0.017453292F);
      float pitchSin = MathUtil.sin(-pitch * 0.017453292F);
      return Vec3.of((double)(yawSin * pitchCos), (double)pitchSin, (double)(yawCos * pitchCos));
   }

   public static void setInitFlag(int flag) {
      initFlag = flag;
   }

   public float getYaw() {
      return this.yaw;
   }

   public static Vec3 getEyePosition(SpatialPosition position) {
      // Eye height is fixed at 1.62 above the stored Y.
      return Vec3.of(position.getPosX(), position.getPosY() + 1.62D, position.getPosZ());
   }

   public double distanceTo(SpatialPosition other) {
      return MathUtil.length(new double[]{other.posX - this.posX, other.posY - this.posY, other.posZ - this.posZ});
   }

   private static RenderException passThrough(RenderException e) {
      return e;
   }

   public static int getInitFlag() {
      return initFlag;
   }

   public static int computeCheck() {
      // Yields 76 while initFlag is 0 and 0 for any other value, so after the static initialiser
      // it returns 0 unless setInitFlag(0) was called.
      int result = getInitFlag();

      try {
         if(result == 0) {
            result = 76;
         } else {
            result = 0;
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      return result;
   }

   public double getPosZ() {
      return this.posZ;
   }
}
