/*
 * Entity holding one PingTarget, fixed at construction alongside its scheduler context.
 */
package app.linkage;

public class PingTargetHolder extends BaseEntity {
   private final PingTarget target;
   
   public PingTargetHolder(Scheduler scheduler, PingTarget target) {
      super(scheduler);
      this.target = target;
   }
   
   public PingTarget getTarget() {
      return this.target;
   }
}
