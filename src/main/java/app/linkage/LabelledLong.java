/*
 * Entity pairing a long id with a String label; both are fixed at construction along with the
 * scheduler context.
 */
package app.linkage;

public class LabelledLong extends BaseEntity {
   private final String label;
   private final long id;
   
   public LabelledLong(Scheduler scheduler, long id, String label) {
      super(scheduler);
      this.id = id;
      this.label = label;
   }
   
   public long getId() {
      return this.id;
   }
   
   public String getLabel() {
      return this.label;
   }
}
