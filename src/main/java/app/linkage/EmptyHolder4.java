/*
 * Entity with only the scheduler context it inherits from BaseEntity.
 */
package app.linkage;

public class EmptyHolder4 extends BaseEntity {
   public EmptyHolder4(Scheduler scheduler) {
      super(scheduler);
   }
}
