/*
 * Holds one double constant-pool entry. It is read from or written to a data stream as tag byte 6
 * followed by the 8-byte value, and it compares and hashes by that value. evaluate adds the value
 * to the second pool it is given and returns the index that pool reports.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class DoubleTag extends ConstantTag
{
   double value;
   static final int typeId = 6;
   
   @Override
   public boolean equals(final Object o) {
      try {
         if (!(o instanceof DoubleTag)) {
            return false;
         }
         if (((DoubleTag)o).value != this.value) {
            return false;
         }
         return true;
      }
      catch (HookException ex) {
         throw passThrough(ex);
      }
   }
   
   @Override
   public void write(final DataOutputStream dataOutputStream) throws IOException {
      // Writes 9 bytes in all: the tag 6, which matches getTypeId and typeId, then the big-endian
      // double.
      dataOutputStream.writeByte(6);
      dataOutputStream.writeDouble(this.value);
   }
   
   @Override
   public int getTypeId() {
      return 6;
   }
   
   public DoubleTag(final DataInputStream dataInputStream, final int n) throws IOException {
      super(n);
      // Reads exactly 8 bytes; a shorter stream makes readDouble throw EOFException.
      this.value = dataInputStream.readDouble();
   }
   
   @Override
   public int evaluate(final ConstantPool2 classBuilder, final ConstantPool2 classBuilder2, final Map<String, String> map) {
      return classBuilder2.addDouble(this.value);
   }
   
   @Override
   public void dump(final PrintWriter out) {
      out.print("Double ");
      out.println(this.value);
   }
   
   @Override
   public int hashCode() {
      final long doubleToLongBits = Double.doubleToLongBits(this.value);
      return (int)(doubleToLongBits ^ doubleToLongBits >>> 32);
   }
   
   private static HookException passThrough(final HookException ex) {
      return ex;
   }
   
   public DoubleTag(final double value, final int n) {
      super(n);
      this.value = value;
   }
}
