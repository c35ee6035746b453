/*
 * Appends entries to a growable byte buffer and counts them; each entry is a tag, a name index and
 * a descriptor index as 16-bit values, followed by a body written through PacketBuilder.
 * writeNamedEntry first adds the name and descriptor strings to the ConstantPool and passes on the
 * indices it returns.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

public final class BytecodeWriter {
  protected ConstantPool pool;
  private int count;
  protected ByteBuffer2 buffer = new ByteBuffer2(128);

  void writeTo(OutputStream output) throws IOException {
    buffer.writeTo(output);
  }

  BytecodeWriter(ConstantPool source) {
    this.pool = source;
    this.count = 0;
  }

  public void writeEntry(int tag, int nameIndex, int descriptorIndex, BinaryWritable body) {
    this.count += 1;

    buffer.writeShort(tag);
    buffer.writeShort(nameIndex);
    buffer.writeShort(descriptorIndex);

    PacketBuilder.writeBody(this.buffer, body, 0);
  }

  public void writeNamedEntry(int tag, String name, String descriptor, BinaryWritable body) {
    int ref1 = this.pool.addUtf8(name);
    int ref2 = this.pool.addUtf8(descriptor);

    writeEntry(tag, ref1, ref2, body);
  }

  int getCount() {
    return this.count;
  }

  int getSize() {
    return this.buffer.size();
  }
}
