/*
 * Round-trips a short tag: it is written through a TaggedDataWriter, and its value is read back
 * from the raw bytes.
 */
package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class AnnotationTagTest {
    @Test
    void writtenTagReadsBackThroughThePool() throws Exception {
        ConstantPool2 pool = new ConstantPool2("t.T", 52);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ShortTag((short) -3, pool).write(new TaggedDataWriter(bytes, pool));
        byte[] out = bytes.toByteArray();
        // The first byte is the tag character 'S', and the value's two bytes start at offset 1.
        assertEquals('S', out[0]);
        assertEquals(-3, new ShortTag(ByteReader.readShort(out, 1), pool).getValue());
    }
}
