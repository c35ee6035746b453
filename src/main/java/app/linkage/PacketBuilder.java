/*
 * Assembles a binary record: the constructor writes a fixed int header, count and flags into a
 * buffer, and a ConstantPool then writes into that same buffer; the BytecodeWriter and
 * MethodWriter share the pool. writeTo streams the buffer, then three shorts, a counted list of
 * args, the entry and index sections and a size-prefixed body. toBytes appends the same tail to
 * the buffer itself and returns its bytes.
 */
package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;

public class PacketBuilder {
    private ByteBuffer2 buffer;
    private ConstantPool table;
    private BytecodeWriter entries;
    private MethodWriter index;
    int count;
    int flags;

    public PacketBuilder(int flags, int count) {
        this.buffer = new ByteBuffer2(512);
        this.buffer.writeInt(-889275714);
        this.buffer.writeShort(count);
        this.buffer.writeShort(flags);
        this.table = new ConstantPool(this.buffer);
        this.entries = new BytecodeWriter(this.table);
        this.index = new MethodWriter(this.table);
    }

    /**
     * Writes a short size, then obj's bytes through a DataOutputStream over the buffer. A null obj
     * writes only the given size, and a write error is swallowed after the size is already
     * written.
     */
    static void writeBody(ByteBuffer2 buffer, BinaryWritable obj, int size) {
        if (obj == null) {
            buffer.writeShort(size);
            return;
        }
        buffer.writeShort(size + obj.size());
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            obj.write(stream);
            stream.flush();
        }
        catch (IOException e) {
            // write errors are ignored
        }
    }

    public void writeTo(DataOutputStream out, int clz, int fld, int mtd, int[] args, BinaryWritable struct) throws IOException {
        this.table.flush();
        this.buffer.copyTo(out);
        out.writeShort(clz);
        out.writeShort(fld);
        out.writeShort(mtd);
        // A null args and an empty array both write a 0 count; args {3, 7} writes 2, 3, 7.
        if (args == null) {
            out.writeShort(0);
        } else {
            int arg$len = args.length;
            out.writeShort(arg$len);
            for (int i = 0; i < arg$len; ++i) {
                out.writeShort(args[i]);
            }
        }
        out.writeShort(this.entries.getCount());
        this.entries.writeTo(out);
        out.writeShort(this.index.getMaxStack());
        this.index.writeTo(out);
        if (struct == null) {
            out.writeShort(0);
        } else {
            out.writeShort(struct.size());
            struct.write(out);
        }
    }

    public byte[] toBytes(int clz, int fld, int mtd, int[] args, BinaryWritable obj) {
        this.table.flush();
        this.buffer.writeShort(clz);
        this.buffer.writeShort(fld);
        this.buffer.writeShort(mtd);
        if (args == null) {
            this.buffer.writeShort(0);
        } else {
            int arg$len = args.length;
            this.buffer.writeShort(arg$len);
            for (int i = 0; i < arg$len; ++i) {
                this.buffer.writeShort(args[i]);
            }
        }
        // The extra 6 covers the entry count, max stack and body size shorts still to be written.
        this.buffer.ensureCapacity(6 + this.entries.getSize() + this.index.size());
        try {
            this.buffer.writeShort(this.entries.getCount());
            this.entries.writeTo(this.buffer);
            this.buffer.writeShort(this.index.getMaxStack());
            this.index.writeTo(this.buffer);
        }
        catch (IOException e) {
            // write errors are ignored
        }
        // With size 0 the prefix is just obj.size(), or 0 with no body when obj is null.
        PacketBuilder.writeBody(this.buffer, obj, 0);
        return this.buffer.getBytes();
    }

    public ConstantPool getTable() {
        return this.table;
    }

    public BytecodeWriter getEntries() {
        return this.entries;
    }

    public MethodWriter getIndex() {
        return this.index;
    }
}
