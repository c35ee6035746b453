/*
 * Entity wrapping a single NodeGraph source that is set once at construction, beside its
 * scheduler.
 */
package app.linkage;

public class NodeGraphRecord extends BaseEntity {
   private final NodeGraph source;
   
   public NodeGraphRecord(Scheduler scheduler, NodeGraph source) {
      super(scheduler);
      this.source = source;
   }
   
   public NodeGraph getSource() {
      return this.source;
   }
}
