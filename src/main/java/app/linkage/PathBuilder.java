/*
 * A growable byte buffer that appends values big-endian. length counts the bytes written, while
 * data may be longer. Readers must take only the first length bytes.
 */
package app.linkage;

import java.util.Arrays;

class PathBuilder {
    byte[] data;
    int length;

    PathBuilder() {
        this(64);
    }

    PathBuilder(int capacity) {
        // At least one byte, so doubling in ensure can always grow the array.
        data = new byte[Math.max(capacity, 1)];
    }

    private void ensure(int extra) {
        if (length + extra > data.length) {
            // Grows to double the size or exactly enough, whichever is larger. A full 64-byte
            // buffer needing 3 more becomes 128, and one needing 200 becomes 264.
            data = Arrays.copyOf(data, Math.max(2 * data.length, length + extra));
        }
    }

    PathBuilder putByte(int value) {
        ensure(1);
        data[length++] = (byte) value;
        return this;
    }

    PathBuilder putPair(int first, int second) {
        return putByte(first).putByte(second);
    }

    PathBuilder putShort(int value) {
        // High byte first, with the byte cast keeping the low 8 bits: 0x1234 writes 0x12 then
        // 0x34. putInt writes two such shorts, high half first.
        return putByte(value >>> 8).putByte(value);
    }

    PathBuilder putByteAndShort(int first, int second) {
        return putByte(first).putShort(second);
    }

    PathBuilder putInt(int value) {
        return putShort(value >>> 16).putShort(value);
    }

    PathBuilder putBytes(byte[] bytes, int offset, int count) {
        ensure(count);
        // A null array still advances length by count, leaving those bytes as they already were in
        // data.
        if (bytes != null) {
            System.arraycopy(bytes, offset, data, length, count);
        }
        length += count;
        return this;
    }
}
