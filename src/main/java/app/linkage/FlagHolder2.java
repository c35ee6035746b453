/*
 * Entity holding a timestamp and an enabled flag, given either directly or read from a
 * SessionProfile. A class-wide flag, false by default, is set to true by the static block when the
 * class loads.
 */
package app.linkage;

public class FlagHolder2 extends BaseEntity {
   private final boolean enabledFlag;
   private final long timestamp;
   private static boolean globalFlag;
   
   public static boolean isGlobalFlagUnset() {
      return !getGlobalFlag();
   }
   
   public static void setGlobalFlag(boolean value) {
      globalFlag = value;
   }
   
   public boolean isEnabled() {
      return this.enabledFlag;
   }
   
   public long getTimestamp() {
      return this.timestamp;
   }
   
   public static boolean getGlobalFlag() {
      return globalFlag;
   }
   
   public FlagHolder2(Scheduler scheduler, long timestamp, boolean enabled) {
      super(scheduler);
      this.timestamp = timestamp;
      this.enabledFlag = enabled;
   }
   
   public FlagHolder2(Scheduler scheduler, SessionProfile profile) {
      // The profile's model id is stored as the timestamp, and isUsernameVisible becomes the
      // enabled flag.
      this(scheduler, profile.getModelId(), profile.isUsernameVisible());
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   static {
      if (!getGlobalFlag()) {
         setGlobalFlag(true);
      }
      
   }
}
