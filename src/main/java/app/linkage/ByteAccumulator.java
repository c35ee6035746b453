/*
 * Gathers bytes in memory; toBytes returns everything written.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;

class ByteAccumulator {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void write(int value) {
        // Writes two bytes, high first, so only the low 16 bits survive: 0x12345 writes 0x23,
        // 0x45.
        out.write(value >>> 8);
        out.write(value);
    }

    void write(int tag, int index) {
        out.write(tag);
        // Tags 7 and 8 are followed by a two-byte index; every other tag writes one byte.
        if (tag == 7 || tag == 8) {
            write(index);
        }
    }

    void resize(int count) {
        write(count);
    }

    byte[] toBytes() {
        return out.toByteArray();
    }
}
