/*
 * HostFlagHolder that adds a second PacketHandle target and a String label, both fixed at
 * construction; the host config goes to the parent.
 */
package app.linkage;

public class HandlePair extends HostFlagHolder {
   private final PacketHandle target;
   private final String label;
   
   public PacketHandle getTarget() {
      return this.target;
   }
   
   public String getLabel() {
      return this.label;
   }
   
   public HandlePair(Scheduler scheduler, PacketHandle hostConfig, PacketHandle target, String label) {
      super(scheduler, hostConfig);
      this.target = target;
      this.label = label;
   }
}
