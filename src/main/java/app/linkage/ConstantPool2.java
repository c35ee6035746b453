/*
 * Builds or reads a class file's constant pool as a list indexed like the file. Slot 0 and the
 * second slot of each long or double hold null. A map from entry to index lets add return an
 * existing slot for an equal entry. Entries compare by their own fields, which are pool indexes.
 * Because UTF-8 entries are deduplicated first, two class entries for the same name share one
 * index. copyEntry moves an entry and everything it refers to into another pool and can rename
 * classes on the way. write emits the slot count and then every non-null entry.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constant pool of one class file. Equal entries are added once; long and double entries
 * take two slots, as the class file format counts them.
 */
public class ConstantPool2 {
    /**
     * Index 0 is never a real entry; it stays null, as do the second slots of longs and doubles.
     */
    private final List<PoolEntry> entries = new ArrayList<>();
    /**
     * Only the first index of each distinct entry is kept, so later duplicates resolve to it.
     */
    private final Map<PoolEntry, Integer> indexes = new HashMap<>();
    private final int version;
    private int thisClassInfo;

    /** A pool for the class thisClassName, whose class entry it holds first. */
    public ConstantPool2(String thisClassName, int version) {
        this.version = version;
        entries.add(null);
        // In a new pool the class name's UTF-8 entry takes slot 1 and its class entry slot 2, so
        // thisClassInfo starts at 2.
        this.thisClassInfo = addClassInfo(thisClassName);
    }

    private ConstantPool2(int version) {
        this.version = version;
        entries.add(null);
    }

    /** Reads a class file's pool, from the entry count on; its indexes are kept as they are. */
    static ConstantPool2 read(DataInputStream in, int version) throws IOException {
        ConstantPool2 pool = new ConstantPool2(version);
        // This count is the number of slots plus one, for slot 0. The loop therefore stops when
        // the list size reaches it: a pool of count 4 holding one long fills slots 1 and 2, and
        // one int then fills slot 3.
        int count = in.readUnsignedShort();
        while (pool.entries.size() < count) {
            int index = pool.entries.size();
            int tag = in.readUnsignedByte();
            PoolEntry entry;
            switch (tag) {
                case 1: entry = new Utf8Entry(in.readUTF(), index); break;
                case 3: entry = new IntTag2(in, index); break;
                case 4: entry = new FloatEntry(in.readFloat(), index); break;
                case 5: entry = new LongEntry(in.readLong(), index); break;
                case 6: entry = new DoubleTag(in, index); break;
                case 7: entry = new ClassEntry(in.readUnsignedShort(), index); break;
                case 8: entry = new StringEntry(in.readUnsignedShort(), index); break;
                case 9: case 10: case 11:
                    entry = new MemberRefEntry(tag, in.readUnsignedShort(), in.readUnsignedShort(), index);
                    break;
                case 12: entry = new NameAndTypeEntry(in.readUnsignedShort(), in.readUnsignedShort(), index); break;
                case 20: entry = new PackageConstant(in, index); break;
                // Tags 15 to 20 are method handle, method type, dynamic, invokedynamic, module and
                // package. Their byte sizes, 3, 2, 4, 4 and 2, are the class file's; they are kept
                // raw except the package entry.
                case 15: entry = new RawEntry(tag, in, 3, index); break;
                case 16: case 19: entry = new RawEntry(tag, in, 2, index); break;
                case 17: case 18: entry = new RawEntry(tag, in, 4, index); break;
                default: throw new IOException("bad constant pool tag " + tag + " at " + index);
            }
            pool.entries.add(entry);
            // A long or double occupies two indexes, so the next entry's index is two higher.
            if (tag == 5 || tag == 6) {
                pool.entries.add(null);
            }
            // putIfAbsent keeps the earlier index when a read file holds the same constant twice.
            pool.indexes.putIfAbsent(entry, index);
        }
        return pool;
    }

    void setThisClassInfo(int index) {
        thisClassInfo = index;
    }

    public int getThisClassInfo() {
        return thisClassInfo;
    }

    public int getVersion() {
        return version;
    }

    public int getSize() {
        return entries.size();
    }

    /**
     * Returns an equal entry's index when one exists, and then the new object is discarded.
     * Otherwise the entry is stamped with its index, appended, and given a placeholder slot if it
     * is a long or double.
     */
    private int add(PoolEntry entry) {
        Integer known = indexes.get(entry);
        if (known != null) {
            return known;
        }
        int index = entries.size();
        entry.index = index;
        entries.add(entry);
        if (entry instanceof LongEntry || entry instanceof DoubleTag) {
            entries.add(null);
        }
        indexes.put(entry, index);
        return index;
    }

    /**
     * A placeholder or slot 0 is null and so counts as 1.
     */
    public int slotSize(int index) {
        PoolEntry entry = entries.get(index);
        return entry instanceof LongEntry || entry instanceof DoubleTag ? 2 : 1;
    }

    public int addUtf8Info(String text) {
        return add(new Utf8Entry(text, 0));
    }

    public int addUtf8(String text) {
        return addUtf8Info(text);
    }

    public int utf8Index(String text) {
        return addUtf8Info(text);
    }

    public String getUtf8Info(int index) {
        // A slot holding another type throws ClassCastException; slot 0 or a placeholder throws
        // NullPointerException.
        return ((Utf8Entry) entries.get(index)).text;
    }

    public String getUtf8(int index) {
        return getUtf8Info(index);
    }

    /** Takes a dotted or internal class name, or an array descriptor. */
    public int addClassInfo(String className) {
        // Dots become slashes, so addClassInfo("java.lang.String") stores "java/lang/String".
        // Calling it again returns the same index.
        return add(new ClassEntry(addUtf8Info(className.replace('.', '/')), 0));
    }

    public int indexOf(String className) {
        return addClassInfo(className);
    }

    /** Returns the dotted name of the class entry at index. */
    public String getClassInfo(int index) {
        // The reverse of addClassInfo's conversion: "java/lang/String" comes back as
        // "java.lang.String".
        return getUtf8Info(((ClassEntry) entries.get(index)).nameIndex).replace('/', '.');
    }

    public String getClassName(int index) {
        return getClassInfo(index);
    }

    /** Returns the text that the class or string entry at index points at. */
    public String stringAt(int index) {
        // Unlike getClassInfo, a class entry's name comes back in slash form. An entry of any
        // other type throws ClassCastException.
        PoolEntry entry = entries.get(index);
        int text = entry instanceof ClassEntry ? ((ClassEntry) entry).nameIndex : ((StringEntry) entry).textIndex;
        return getUtf8Info(text);
    }

    public int addString(String text) {
        return add(new StringEntry(addUtf8Info(text), 0));
    }

    public int addInteger(int value) {
        return add(new IntTag2(value, 0));
    }

    public int getInteger(int index) {
        return ((IntTag2) entries.get(index)).value;
    }

    public int addFloat(float value) {
        return add(new FloatEntry(value, 0));
    }

    public float getFloat(int index) {
        return ((FloatEntry) entries.get(index)).value;
    }

    public int addLong(long value) {
        return add(new LongEntry(value, 0));
    }

    public long getLong(int index) {
        return ((LongEntry) entries.get(index)).value;
    }

    public int addDouble(double value) {
        return add(new DoubleTag(value, 0));
    }

    public int packageIndex(int nameIndex) {
        return add(new PackageConstant(nameIndex, 0));
    }

    public int addNameAndType(int name, int type) {
        return add(new NameAndTypeEntry(name, type, 0));
    }

    public int addMemberRef(int tag, int classIndex, int nameAndType) {
        return add(new MemberRefEntry(tag, classIndex, nameAndType, 0));
    }

    public int addFieldref(int classIndex, String name, String type) {
        return addMemberRef(MemberRefEntry.FIELD, classIndex, addNameAndType(addUtf8Info(name), addUtf8Info(type)));
    }

    public int addMethodref(int classIndex, String name, String type) {
        return addMemberRef(MemberRefEntry.METHOD, classIndex, addNameAndType(addUtf8Info(name), addUtf8Info(type)));
    }

    private MemberRefEntry memberRef(int index) {
        return (MemberRefEntry) entries.get(index);
    }

    private NameAndTypeEntry nameAndType(int refIndex) {
        return (NameAndTypeEntry) entries.get(memberRef(refIndex).nameAndType);
    }

    /** Dotted name of the class that declares the field or method referred to at index. */
    public String classNameAt(int index) {
        return getClassInfo(memberRef(index).classIndex);
    }

    public String nameAt(int index) {
        return getUtf8Info(nameAndType(index).name);
    }

    public String typeAt(int index) {
        return getUtf8Info(nameAndType(index).type);
    }

    public String getFieldClassName(int index) {
        return classNameAt(index);
    }

    public String getFieldName(int index) {
        return nameAt(index);
    }

    public String getFieldType(int index) {
        return typeAt(index);
    }

    /** The entry for a constant value: an Integer, Float, Long, Double or String. */
    public PoolEntry newConstant(Object value) {
        int index;
        if (value instanceof Integer) {
            index = addInteger((Integer) value);
        } else if (value instanceof Float) {
            index = addFloat((Float) value);
        } else if (value instanceof Long) {
            index = addLong((Long) value);
        } else if (value instanceof Double) {
            index = addDouble((Double) value);
        } else if (value instanceof String) {
            index = addString((String) value);
        } else {
            throw new IllegalArgumentException("not a constant: " + value);
        }
        return entries.get(index);
    }

    /** Copies entry index, and the entries it points at, into dest; class names are renamed by classNames. */
    public int copyEntry(int index, ConstantPool2 dest, Map<String, String> classNames) {
        // Index 0 means "no entry", for example a missing superclass, and copies as 0.
        if (index == 0) {
            return 0;
        }
        // Each entry adds its referenced entries to dest first and then itself, so dest indexes
        // generally differ from this pool's.
        return entries.get(index).resolveIndex(this, dest, classNames);
    }

    public void write(DataOutputStream out) throws IOException {
        // The count written includes slot 0 and the placeholders, matching the indexes; the null
        // slots themselves write nothing.
        out.writeShort(entries.size());
        for (PoolEntry entry : entries) {
            if (entry != null) {
                entry.write(out);
            }
        }
    }

    /**
     * Names are in slash form here, since they come from UTF-8 entries. With {"a/B" -> "c/D"},
     * "a/B" becomes "c/D" and a name missing from the map is kept. A name starting with "[" is an
     * array descriptor and is rewritten as one.
     */
    static String renameClass(String name, Map<String, String> classNames) {
        if (classNames == null) {
            return name;
        }
        if (name.startsWith("[")) {
            return TypeDescriptors.renameClasses(name, classNames);
        }
        String renamed = classNames.get(name);
        return renamed == null ? name : renamed;
    }

    /** A method handle, method type, dynamic or module entry, kept as its bytes. */
    static final class RawEntry extends PoolEntry {
        final int tag;
        final byte[] body;

        RawEntry(int tag, DataInputStream in, int size, int index) throws IOException {
            super(index);
            this.tag = tag;
            this.body = new byte[size];
            in.readFully(body);
        }

        @Override
        public int getTag() {
            return tag;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("Tag ");
            out.println(tag);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(tag);
            out.write(body);
        }

        /**
         * Raw entries can be read and written back, but copying one into another pool throws.
         */
        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            throw new IllegalStateException("entries of tag " + tag + " are not copied");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RawEntry && ((RawEntry) o).tag == tag && Arrays.equals(((RawEntry) o).body, body);
        }

        @Override
        public int hashCode() {
            // Hash and equality use the tag and the raw bytes, so identical raw entries share one
            // slot.
            return tag * 31 + Arrays.hashCode(body);
        }
    }

    static final class Utf8Entry extends PoolEntry {
        final String text;

        Utf8Entry(String text, int index) {
            super(index);
            this.text = text;
        }

        @Override
        public int getTag() {
            return 1;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("UTF8 \"");
            out.print(text);
            out.println("\"");
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(1);
            out.writeUTF(text);
        }

        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            return dest.addUtf8Info(text);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Utf8Entry && ((Utf8Entry) o).text.equals(text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }
    }

    static final class ClassEntry extends PoolEntry {
        final int nameIndex;

        ClassEntry(int nameIndex, int index) {
            super(index);
            this.nameIndex = nameIndex;
        }

        @Override
        public int getTag() {
            return 7;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("Class #");
            out.println(nameIndex);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(7);
            out.writeShort(nameIndex);
        }

        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            // The class name is read from this pool, renamed, and added to dest along with its own
            // UTF-8 entry.
            return dest.addClassInfo(renameClass(src.getUtf8Info(nameIndex), classNames));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ClassEntry && ((ClassEntry) o).nameIndex == nameIndex;
        }

        @Override
        public int hashCode() {
            return 7 * 31 + nameIndex;
        }
    }

    static final class StringEntry extends PoolEntry {
        final int textIndex;

        StringEntry(int textIndex, int index) {
            super(index);
            this.textIndex = textIndex;
        }

        @Override
        public int getTag() {
            return 8;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("String #");
            out.println(textIndex);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(8);
            out.writeShort(textIndex);
        }

        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            // String constants are copied as text and never renamed.
            return dest.addString(src.getUtf8Info(textIndex));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StringEntry && ((StringEntry) o).textIndex == textIndex;
        }

        @Override
        public int hashCode() {
            return 8 * 31 + textIndex;
        }
    }

    static final class FloatEntry extends PoolEntry {
        final float value;

        FloatEntry(float value, int index) {
            super(index);
            this.value = value;
        }

        @Override
        public int getTag() {
            return 4;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("Float ");
            out.println(value);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(4);
            out.writeFloat(value);
        }

        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            return dest.addFloat(value);
        }

        @Override
        public boolean equals(Object o) {
            // Comparing bit patterns makes NaN equal to NaN, while 0.0f and -0.0f stay two
            // separate entries.
            return o instanceof FloatEntry && Float.floatToIntBits(((FloatEntry) o).value) == Float.floatToIntBits(value);
        }

        @Override
        public int hashCode() {
            return Float.floatToIntBits(value);
        }
    }

    /**
     * Takes two slots; add and read both reserve the second one.
     */
    static final class LongEntry extends PoolEntry {
        final long value;

        LongEntry(long value, int index) {
            super(index);
            this.value = value;
        }

        @Override
        public int getTag() {
            return 5;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("Long ");
            out.println(value);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(5);
            out.writeLong(value);
        }

        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            return dest.addLong(value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LongEntry && ((LongEntry) o).value == value;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(value);
        }
    }

    static final class NameAndTypeEntry extends PoolEntry {
        final int name;
        final int type;

        NameAndTypeEntry(int name, int type, int index) {
            super(index);
            this.name = name;
            this.type = type;
        }

        @Override
        public int getTag() {
            return 12;
        }

        @Override
        public void print(PrintWriter out) {
            out.print("NameAndType #");
            out.print(name);
            out.print(", type #");
            out.println(type);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(12);
            out.writeShort(name);
            out.writeShort(type);
        }

        /**
         * Only the descriptor is renamed; the member name is copied unchanged.
         */
        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            String desc = src.getUtf8Info(type);
            if (classNames != null) {
                desc = TypeDescriptors.renameClasses(desc, classNames);
            }
            return dest.addNameAndType(dest.addUtf8Info(src.getUtf8Info(name)), dest.addUtf8Info(desc));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NameAndTypeEntry && ((NameAndTypeEntry) o).name == name && ((NameAndTypeEntry) o).type == type;
        }

        @Override
        public int hashCode() {
            // Name and type indexes are both below 65536, so shifting the name by 16 keeps the two
            // apart in the hash.
            return (name << 16) ^ type;
        }
    }

    static final class MemberRefEntry extends PoolEntry {
        static final int FIELD = 9;
        static final int METHOD = 10;
        static final int INTERFACE_METHOD = 11;
        final int tag;
        final int classIndex;
        final int nameAndType;

        MemberRefEntry(int tag, int classIndex, int nameAndType, int index) {
            super(index);
            this.tag = tag;
            this.classIndex = classIndex;
            this.nameAndType = nameAndType;
        }

        @Override
        public int getTag() {
            return tag;
        }

        @Override
        public void print(PrintWriter out) {
            out.print(tag == FIELD ? "Field #" : tag == METHOD ? "Method #" : "Interface #");
            out.print(classIndex);
            out.print(", name&type #");
            out.println(nameAndType);
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(tag);
            out.writeShort(classIndex);
            out.writeShort(nameAndType);
        }

        @Override
        public int resolveIndex(ConstantPool2 src, ConstantPool2 dest, Map<String, String> classNames) {
            // The class and the name-and-type are copied first, and the tag is kept, so a field
            // reference stays a field reference in dest.
            return dest.addMemberRef(tag, src.copyEntry(classIndex, dest, classNames), src.copyEntry(nameAndType, dest, classNames));
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MemberRefEntry)) {
                return false;
            }
            MemberRefEntry other = (MemberRefEntry) o;
            return other.tag == tag && other.classIndex == classIndex && other.nameAndType == nameAndType;
        }

        @Override
        public int hashCode() {
            // 961 is 31 squared, mixing the three fields the way a 31-based hash would.
            return tag * 961 + classIndex * 31 + nameAndType;
        }
    }
}
