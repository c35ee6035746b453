/*
 * Holds one int constant-pool entry, stored on a stream as tag byte 3 and the 4-byte value. It
 * compares and hashes by that value alone. evaluate copies it into the second pool it is given and
 * returns that pool's index.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class IntTag2 extends ConstantTag
{
   int value;
   static final int typeId = 3;
   
   @Override
   public int evaluate(final ConstantPool2 classBuilder, final ConstantPool2 classBuilder2, final Map<String, String> map) {
      return classBuilder2.addInteger(this.value);
   }
   
   public IntTag2(final DataInputStream dataInputStream, final int n) throws IOException {
      super(n);
      this.value = dataInputStream.readInt();
   }
   
   @Override
   public int hashCode() {
      // The value itself is the hash, so two tags that equals accepts, which compares only value,
      // hash alike.
      return this.value;
   }
   
   @Override
   public void write(final DataOutputStream dataOutputStream) throws IOException {
      dataOutputStream.writeByte(3);
      // Five bytes in all; the tag matches getTypeId and the typeId field.
      dataOutputStream.writeInt(this.value);
   }
   
   public IntTag2(final int value, final int n) {
      super(n);
      this.value = value;
   }
   
   @Override
   public void dump(final PrintWriter out) {
      out.print("Integer ");
      out.println(this.value);
   }
   
   private static HookException passThrough(final HookException ex) {
      return ex;
   }
   
   @Override
   public boolean equals(final Object o) {
      try {
         if (!(o instanceof IntTag2)) {
            return false;
         }
         if (((IntTag2)o).value != this.value) {
            return false;
         }
         return true;
      }
      catch (HookException ex) {
         throw passThrough(ex);
      }
   }
   
   @Override
   public int getTypeId() {
      return 3;
   }
}
