/*
 * Entity holding a GroupMember and a ShapeRef, which ShapeRef.of builds from the given ShapeSource
 * at construction. A class-wide Component2 array is shared through static accessors; it is set to
 * one null slot when the class loads, if still unset.
 */
package app.linkage;

public class ShapeHolder extends BaseEntity {
   private final GroupMember groupMember;
   private static Component2[] shapeArray;
   private final ShapeRef shapeRef;
   
   public static void setShapes(Component2[] shapes) {
      shapeArray = shapes;
   }
   
   public static Component2[] getShapes() {
      return shapeArray;
   }
   
   static {
      if (getShapes() == null) setShapes(new Component2[1]);
   }
   
   public ShapeHolder(Scheduler scheduler, GroupMember groupMember, ShapeSource source) {
      super(scheduler);
      this.groupMember = groupMember;
      this.shapeRef = ShapeRef.of(source);
   }
   
   public GroupMember getGroupMember() {
      return this.groupMember;
   }
   
   public ShapeRef getShapeRef() {
      return this.shapeRef;
   }
}
