/*
 * Edits the body of a local variable table attribute. The body is a two-byte record count followed
 * by 10-byte records of start pc, length, name index, descriptor index and slot index. Readers
 * find record i at 10*i+2 plus the field offset, and addRecord grows the array by one record.
 * shiftRanges and shiftDescriptors adjust fields in place. copy, remapNames and rename rewrite
 * descriptor strings through TypeDescriptors and store each result as a UTF-8 pool entry.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class LocalVariableTableAttribute extends Attribute2 {
   public static final String TYPE_NAME = "LocalVariableTypeTable";
   public static final String NAME = "LocalVariableTable";
   public int getDescriptorIndex(int i) {
      return ByteReader.readShort(this.data, 10 * i + 8);
   }
   public void addRecord(int startPc, int length, int name, int type, int index) {
      // The new record is written at the old length, after the count is bumped and the existing
      // records are copied from offset 2.
      int tlen = this.data.length;
      byte[] newData = new byte[tlen + 10];
      int count = this.count();
      ByteReader.writeShort(count + 1, newData, 0);
      try {
         for(int i = 2; i < tlen; ++i) {
            newData[i] = this.data[i];
         }
      } catch (ArrayIndexOutOfBoundsException aioobe) {
         throw aioobe;
      }
      ByteReader.writeShort(startPc, newData, tlen);
      ByteReader.writeShort(length, newData, tlen + 2);
      ByteReader.writeShort(name, newData, tlen + 4);
      ByteReader.writeShort(type, newData, tlen + 6);
      ByteReader.writeShort(index, newData, tlen + 8);
      this.data = newData;
   }
   LocalVariableTableAttribute create(ConstantPool2 cp, byte[] data) {
      return new LocalVariableTableAttribute(cp, "LocalVariableTable", data);
   }
   public int count() {
      return ByteReader.readShort(this.data, 0);
   }
   public int getLength(int i) {
      return ByteReader.readShort(this.data, 10 * i + 4);
   }
   public void shiftDescriptors(int start, int delta) {
      int n = this.data.length;
      // Steps through records from offset 2 in strides of 10 and changes the field at record
      // offset 8, the slot index. With start 2 and delta 1, slots 0 and 1 stay and slot 2 becomes
      // 3.
      for(int i = 2; i < n; i += 10) {
         int index = ByteReader.readShort(this.data, i + 8);
         try {
            if (index >= start) {
               ByteReader.writeShort(index + delta, this.data, i +8);
            }
         } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw aioobe;
         }
      }
   }
   void shiftRanges(int start, int delta, boolean orEqual) {
      int n = this.count();
      for(int i = 0; i < n; ++i) {
         int i2 = 2 + 10 * i;
         int pc = ByteReader.readShort(this.data, i2);
         int len = ByteReader.readShort(this.data, i2 + 2);
         // With start 10 and delta 3, a record at pc 12 moves to 15. A record at pc 4 with length
         // 8 (ending at 12) covers start, so its length grows to 11. A record at pc 10 moves only
         // when orEqual is set, but with start 0 a record at pc 0 never moves and has its length
         // grown instead.
         if (pc > start || orEqual && pc == start && pc != 0) {
            ByteReader.writeShort(pc + delta, this.data, i2);
         } else if (pc + len > start || orEqual && pc + len == start) {
            ByteReader.writeShort(len + delta, this.data, i2 + 2);
         }
      }
   }
   LocalVariableTableAttribute(ConstantPool2 cp, int attrNameIndex, DataInputStream in) throws IOException {
      super(cp, attrNameIndex, in);
   }
   @Override
   public Attribute2 copy(ConstantPool2 newCp, Map<String, String> classnameMap) {
      byte[] data = this.getData();
      byte[] newData = new byte[data.length];
      ConstantPool2 srcCp = this.getPool();
      // copy obtains its result object from create, then fills newData.
      LocalVariableTableAttribute attr = this.create(newCp, newData);
      int n = ByteReader.readShort(data, 0);
      ByteReader.writeShort(n, newData, 0);
      int i = 2;
      for(int j = 0; j < n; ++j) {
         int pc = ByteReader.readShort(data, i);
         int len = ByteReader.readShort(data, i + 2);
         int name = ByteReader.readShort(data, i + 4);
         int type = ByteReader.readShort(data, i + 6);
         int index = ByteReader.readShort(data, i + 8);
         ByteReader.writeShort(pc, newData, i);
         ByteReader.writeShort(len, newData, i + 2);
         // The name is copied with a null map, so variable names are never renamed; only
         // descriptors are.
         name = name != 0 ? srcCp.copyEntry(name, newCp, null) : 0;
         ByteReader.writeShort(name, newData, i + 4);
         // The descriptor string is read from the source pool, its class names are rewritten with
         // classnameMap, and the result is added to newCp. Zero stays zero.
         type = type != 0 ? newCp.addUtf8Info(TypeDescriptors.renameClasses(srcCp.getUtf8Info(type), classnameMap)) : 0;
         ByteReader.writeShort(type, newData, i + 6);
         ByteReader.writeShort(index, newData, i + 8);
         i += 10;
      }
      return attr;
   }
    @Override
    void remapNames(Map<String, String> classnameMap) {
        ConstantPool2 cp = this.getPool();
        int n = this.count();

        for (int j = 0; j < n; ++j) {
            int i2 = 2 + 10 * j;
            int desc = ByteReader.readShort(this.data, i2 + 6);
            if (desc != 0) {
                // Only the descriptor field is rewritten, to the index addUtf8Info returns for the
                // mapped string; records with descriptor 0 are skipped.
                ByteReader.writeShort(cp.addUtf8Info(this.mapDescriptor(cp.getUtf8Info(desc), classnameMap)), this.data, i2 + 6);
            }
        }
    }
   public int getDescriptor(int i) {
      return this.getDescriptorIndex(i);
   }
    @Override
    void rename(String oldName, String newName) {
        ConstantPool2 cp = this.getPool();
        int n = this.count();
        int i = 0;
        while (i < n) {
            int i2 = 2 + 10 * i;
            int desc = ByteReader.readShort(this.data, i2 + 6);
            if (desc != 0) {
                // Same rewrite as remapNames but for one class, through renameDescriptor.
                ByteReader.writeShort(cp.addUtf8Info(this.renameDescriptor(cp.getUtf8Info(desc), oldName, newName)), this.data, i2 + 6);
            }
            ++i;
        }
    }
   public String getDescriptorName(int i) {
      return this.getPool().getUtf8Info(this.getDescriptorIndex(i));
   }
   public int getStartPc(int i) {
      return ByteReader.readShort(this.data, 10 * i + 2);
   }
   public int getNameIndex(int i) {
      return ByteReader.readShort(this.data, 10 * i + 6);
   }
   public int getIndex(int i) {
      // Reads the fifth field of record i, the slot index, at record offset 8.
      return ByteReader.readShort(this.data, 10 * i + 10);
   }
   public String getTypeName(int i) {
      return this.getDescriptorName(i);
   }
   public String getNameAt(int i) {
      int nameIndex = this.getNameIndex(i);
      return this.getPool().getUtf8Info(nameIndex);
   }
   public String getNameForIndex(int varIndex) {
      int i = 0;
      try {
         for(int n = this.count(); i < n; ++i) {
            // Returns the name of the first record whose slot matches. With no match it throws
            // ArrayIndexOutOfBoundsException instead of returning null.
            if (this.getIndex(i) == varIndex) {
               return this.getNameAt(i);
            }
         }
      } catch (ArrayIndexOutOfBoundsException aioobe) {
         throw aioobe;
      }
      throw new ArrayIndexOutOfBoundsException();
   }
   LocalVariableTableAttribute(ConstantPool2 cp, String name, byte[] data) {
      super(cp, name, data);
   }
   String mapDescriptor(String desc, Map<String, String> classnameMap) {
      // Called by remapNames, while copy calls TypeDescriptors.renameClasses directly, so an
      // override here does not affect copy.
      return TypeDescriptors.renameClasses(desc, classnameMap);
   }
   String renameDescriptor(String desc, String oldName, String newName) {
      return TypeDescriptors.renameClass(desc, oldName, newName);
   }
   @Deprecated
   public LocalVariableTableAttribute(ConstantPool2 cp, String name) {
      super(cp, name, new byte[2]);
      // Starts with a zero count; the name argument lets the same class hold a
      // LocalVariableTypeTable body.
      ByteReader.writeShort(0, this.data, 0);
   }
   public LocalVariableTableAttribute(ConstantPool2 cp) {
      this(cp, "LocalVariableTable");
   }
}
