package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes annotation member values: a tag byte, then the index of the value's pool entry. */
public class TaggedDataWriter {
    private final DataOutputStream out;
    private final ConstantPool2 pool;

    public TaggedDataWriter(OutputStream out, ConstantPool2 pool) {
        this.out = new DataOutputStream(out);
        this.pool = pool;
    }

    private void writeEntry(char tag, int index) throws IOException {
        out.writeByte(tag);
        out.writeShort(index);
    }

    public void writeByte(byte value) throws IOException {
        writeEntry('B', pool.addInteger(value));
    }

    public void writeShort(short value) throws IOException {
        writeEntry('S', pool.addInteger(value));
    }

    public void writeTaggedInt(int value) throws IOException {
        writeEntry('I', pool.addInteger(value));
    }

    public void writeLong(long value) throws IOException {
        writeEntry('J', pool.addLong(value));
    }

    public void writeFloat(float value) throws IOException {
        writeEntry('F', pool.addFloat(value));
    }

    public void writeTaggedString(String value) throws IOException {
        writeEntry('s', pool.addUtf8Info(value));
    }
}
