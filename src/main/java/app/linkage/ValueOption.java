/*
 * Packet carrying a BindingKey option and a value whose encoding that option decides. write puts
 * the enum first and then lets the option's writer encode the value. read takes the enum first and
 * uses that option's reader for the rest, so both sides must follow the same order.
 */
package app.linkage;

public class ValueOption implements Packet {
   private Object value;
   private static int[] sharedIndices;
   private BindingKey option;
   
   public Object getValue() {
      return value;
   }
   
   @Override
   public void read(ByteBufAccessor buffer) {
      this.option = buffer.readEnum(BindingKey.class);
      this.value = this.option.getReader().apply(buffer);
   }
   
   public static void setSharedIndices(int[] indices) {
      sharedIndices = indices;
   }
   
   public BindingKey getOption() {
      return this.option;
   }
   
   public static int[] getSharedIndices() {
      return sharedIndices;
   }
   
   public ValueOption(BindingKey option, Object value) {
      this.option = option;
      this.value = value;
   }
   
   /**
    * This form leaves both fields null until read fills them.
    */
   public ValueOption() {
   }
   
   @Override
   public void write(ByteBufAccessor buffer) {
      buffer.writeEnum(this.option);
      this.option.getWriter().accept(buffer, this.value);
   }
   
   static {
      if (getSharedIndices() == null) setSharedIndices(new int[4]);
   }
}
