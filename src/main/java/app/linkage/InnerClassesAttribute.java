/*
 * Edits the body of an InnerClasses attribute. The body is a two-byte entry count followed by
 * 8-byte entries, and each entry holds four two-byte fields: inner class index, outer class index,
 * inner name index and flags, in the order appendEntry writes them. Accessors find entry n at
 * 8*n+2 plus the field offset. appendEntry and removeEntry change the count by building a new
 * array and installing it with setData. Strings are resolved through, or added to, the constant
 * pool in pool, and copy rebuilds the body against another pool.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class InnerClassesAttribute extends Attribute2 {
   public static final String NAME = "InnerClasses";
   public void setOuterIndex(int i, int outerIndex) {
      // Writes the fourth field of entry i, the one appendEntry fills with flags; for entry 0 that
      // is offset 8.
      ByteReader.writeShort(outerIndex, this.getData(), 8 * i + 8);
   }
   public void addEntry(String innerClassTypeName, String outerClassTypeName, String innerClassSimpleName, int accessFlags) {
      // Each string is first turned into a pool index, so the stored entry holds only indexes.
      int inner = this.pool.addClassInfo(innerClassTypeName);
      int outer = this.pool.addClassInfo(outerClassTypeName);
      int name = this.pool.addUtf8Info(innerClassSimpleName);
      this.appendEntry(inner, outer, name, accessFlags);
   }
   public int indexOf(String innerClassName) {
      int i = 0;
      // Linear scan that returns the first entry whose inner class name equals the argument, or
      // -1. Entries with inner index 0 resolve to null and never match.
      for(int n = this.count(); i < n; ++i) {
         if (innerClassName.equals(this.getInnerName(i))) {
            return i;
         }
      }
      return -1;
   }
   public InnerClassesAttribute(ConstantPool2 cp) {
      super(cp, "InnerClasses", new byte[2]);
      // The body starts as just a zero count, so count() is 0 until an entry is appended.
      ByteReader.writeShort(0, this.getData(), 0);
   }
   public String getInnerName(int n) {
      int index = this.getInnerInfo(n);
      // Index 0 stands for no class and is returned as null rather than looked up.
      return index == 0 ? null : this.pool.getClassInfo(index);
   }
   public void setAccessFlags(int i, int accFlags) {
      // Writes the third field of entry i, the one appendEntry fills with the inner name index.
      ByteReader.writeShort(accFlags, this.getData(), 8 * i + 6);
   }
    @Override
    public Attribute2 copy(ConstantPool2 cp, Map<String, String> renamingList) {
        byte[] data = this.getData();
        byte[] newData = new byte[data.length];
        ConstantPool2 srcCp = this.getPool();
        InnerClassesAttribute attr = new InnerClassesAttribute(cp, newData);
        // The entry count and the layout are kept, so the copy has the same length as the source.
        int n = ByteReader.readShort(data, 0);
        ByteReader.writeShort(n, newData, 0);
        int i = 2;
        for (int j = 0; j < n; ++j) {
            int in = ByteReader.readShort(data, i);
            int out = ByteReader.readShort(data, i + 2);
            int inName = ByteReader.readShort(data, i + 4);
            int flags = ByteReader.readShort(data, i + 6);
            in = in != 0 ? srcCp.copyEntry(in, cp, renamingList) : 0;
            ByteReader.writeShort(in, newData, i);
            out = out != 0 ? srcCp.copyEntry(out, cp, renamingList) : 0;
            ByteReader.writeShort(out, newData, i + 2);
            inName = inName != 0 ? srcCp.copyEntry(inName, cp, renamingList) : 0;
            ByteReader.writeShort(inName, newData, i + 4);
            // The fourth field is copied as is, with no pool translation.
            ByteReader.writeShort(flags, newData, i + 6);
            i += 8;
        }
        return attr;
    }
   public int getAccessFlags(int n) {
      // Reads the third field of entry n, which appendEntry fills with the inner name index;
      // getAccessName resolves it as a UTF-8 entry.
      return ByteReader.readShort(this.getData(), 8 * n + 6);
   }
   public int getOuterIndex(int n) {
      // Reads the fourth field of entry n, which appendEntry fills with flags.
      return ByteReader.readShort(this.getData(), 8 * n + 8);
   }
   public String getAccessName(int n) {
      int accessFlags = this.getAccessFlags(n);
      // A zero field gives null instead of a pool lookup.
      return accessFlags == 0 ? null : this.pool.getUtf8Info(accessFlags);
   }
   public int removeEntry(int index) {
      byte[] data = this.getData();
      int dataSize = data.length;
      // Fewer than 10 bytes means there is no complete entry (2 count bytes plus 8), so 0 is
      // returned and the data is left alone.
      if (dataSize < 10) {
         return 0;
      } else {
         int count = ByteReader.readShort(data, 0);
         int offSum = 2 + index * 8;
         // An index at or past the count leaves the data unchanged and returns the current count.
         if (count <= index) {
            return count;
         } else {
            byte[] newData = new byte[dataSize - 8];
            ByteReader.writeShort(count - 1, newData, 0);
            int map = 2;

            // Copies every byte except the 8 bytes starting at offSum; i += 7 plus the loop's ++i
            // skips them. With two entries and index 0, bytes 2 to 9 are dropped and bytes 10 to
            // 17 move to 2 to 9.
            for(int i = 2; i < dataSize; ++i) {
               if (i == offSum) {
                  i += 7;
               } else {
                  newData[map++] = data[i];
               }
            }

            this.setData(newData);
            return count - 1;
         }
      }
   }
   public void setInnerInfo(int i, int innerInfo) {
      ByteReader.writeShort(innerInfo, this.getData(), 8 * i + 2);
   }
   private InnerClassesAttribute(ConstantPool2 cp, byte[] newData) {
      // Used by copy, which fills newData after building the attribute.
      super(cp, "InnerClasses", newData);
   }
   InnerClassesAttribute(ConstantPool2 cp, int nameIndex, DataInputStream datais) throws IOException {
      super(cp, nameIndex, datais);
   }
   public int getInnerInfo(int n) {
      return ByteReader.readShort(this.getData(), 8 * n + 2);
   }
   public int count() {
      return ByteReader.readShort(this.getData(), 0);
   }
   public void appendEntry(int innerClass, int outerClass, int innerName, int innerAccessFlags) {
      byte[] data = this.getData();
      int len = data.length;
      byte[] newData = new byte[len + 8];
      // Bytes from offset 2 are copied and the count is rewritten incremented just below. The new
      // entry goes at the old length, so with one entry (len 10) it occupies bytes 10 to 17.
      for(int i = 2; i < len; ++i) {
         newData[i] = data[i];
      }
      ByteReader.writeShort(ByteReader.readShort(data, 0) + 1, newData, 0);
      ByteReader.writeShort(innerClass, newData, len);
      ByteReader.writeShort(outerClass, newData, len + 2);
      ByteReader.writeShort(innerName, newData, len + 4);
      ByteReader.writeShort(innerAccessFlags, newData, len + 6);
      this.setData(newData);
   }
   public int getOuterInfo(int n) {
      return ByteReader.readShort(this.getData(), 8 * n + 4);
   }
   public String getOuterName(int n) {
      int index = this.getOuterInfo(n);
      return index == 0 ? null : this.pool.getClassInfo(index);
   }
   public void setOuterInfo(int i, int outerInfo) {
      ByteReader.writeShort(outerInfo, this.getData(), 8 * i + 4);
   }
}
