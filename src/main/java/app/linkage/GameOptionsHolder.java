/*
 * HostFlagHolder that also carries GameOptions; the host config is passed up to the parent. A
 * class-wide sharedIndices array is exposed through a static getter and setter.
 */
package app.linkage;

public class GameOptionsHolder extends HostFlagHolder {
   private final GameOptions options;
   private static int[] sharedIndices;
   
   public GameOptions getOptions() {
      return options;
   }
   
   static {
      if (getSharedIndices() != null) setSharedIndices(new int[3]);
   }
   
   public static int[] getSharedIndices() {
      return sharedIndices;
   }
   
   public static void setSharedIndices(int[] indices) {
      sharedIndices = indices;
   }
   
   public GameOptionsHolder(Scheduler scheduler, PacketHandle hostConfig, GameOptions options) {
      super(scheduler, hostConfig);
      this.options = options;
   }
}
