/*
 * Entity holding one NodeGraph source, fixed at construction together with the scheduler context.
 */
package app.linkage;

public class NodeGraphHolder extends BaseEntity {
   private final NodeGraph source;
   
   public NodeGraph getSource() {
      return source;
   }
   
   public NodeGraphHolder(Scheduler scheduler, NodeGraph source) {
      super(scheduler);
      this.source = source;
   }
}
