/*
 * Keeps one static Component2 array for the whole class; the static initializer installs an empty
 * four-slot array if none is set, and setInstances can replace it.
 */
package app.linkage;

import java.util.List;

public class SharedArrayHolder {
   List<Entry> entries;
   private String name;
   private static Component2[] instances;

   public static void setInstances(Component2[] instances) {
      SharedArrayHolder.instances = instances;
   }

   public static Component2[] getInstances() {
      return instances;
   }

   static {
      if(getInstances() == null) {
         setInstances(new Component2[4]);
      }

   }
}
