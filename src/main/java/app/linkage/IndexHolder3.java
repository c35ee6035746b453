/*
 * Entity with only a scheduler context. Its class-wide indices array is set to two zeroed slots
 * when the class loads, if it is still null.
 */
package app.linkage;

public class IndexHolder3 extends BaseEntity {
   private static int[] indices;
   
   public IndexHolder3(Scheduler scheduler) {
      super(scheduler);
   }
   
   public static int[] getIndices() {
      return indices;
   }
   
   public static void setIndices(int[] values) {
      indices = values;
   }
   
   static {
      if (getIndices() == null) setIndices(new int[2]);
   }
}
