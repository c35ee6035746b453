/*
 * Abstract entity base that adds a host-config PacketHandle to the scheduler context from
 * BaseEntity. A class-wide hostFlag, false by default, is switched to true by the static block
 * when the class loads. It can be changed later through setHostFlag.
 */
package app.linkage;

public abstract class HostFlagHolder extends BaseEntity {
   private final PacketHandle hostConfig;
   private static boolean hostFlag;
   
   public static void setHostFlag(boolean value) {
      hostFlag = value;
   }
   
   public HostFlagHolder(Scheduler scheduler, PacketHandle hostConfig) {
      super(scheduler);
      this.hostConfig = hostConfig;
   }
   
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }
   
   public static boolean isHostFlagUnset() {
      return !isHostFlag();
   }
   
   static {
      if (isHostFlagUnset()) setHostFlag(true);
   }
   
   public static boolean isHostFlag() {
      return hostFlag;
   }
   
   public PacketHandle getHostConfig() {
      return this.hostConfig;
   }
}
