/*
 * Entity pairing its scheduler context with a PingTarget record. It also keeps a class-wide names
 * array, which the static block sets to five null slots when it is still unset.
 */
package app.linkage;

public class ChannelNames extends BaseEntity {
   private final PingTarget record;
   private static String[] names;
   
   public PingTarget getRecord() {
      return record;
   }
   
   static {
      if (getNames() == null) setNames(new String[5]);
   }
   
   public ChannelNames(Scheduler scheduler, PingTarget record) {
      super(scheduler);
      this.record = record;
   }
   
   public static String[] getNames() {
      return names;
   }
   
   public static void setNames(String[] values) {
      names = values;
   }
}
