/*
 * Entity carrying its scheduler context and a single PacketHandle config, both fixed at
 * construction.
 */
package app.linkage;

public class ConfigHolder extends BaseEntity {
   private final PacketHandle config;
   
   public PacketHandle getConfig() {
      return this.config;
   }
   
   public ConfigHolder(Scheduler scheduler, PacketHandle config) {
      super(scheduler);
      this.config = config;
   }
}
