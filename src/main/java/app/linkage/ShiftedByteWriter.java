/*
 * Rewrites a stored delta when a running position crosses a threshold, subtracting the stride when
 * the position lands on the threshold and adding it when the position starts there. writeFrame
 * also switches between a one-byte form and a three-byte form, inserting or removing two bytes;
 * writeShortOffset always writes a short.
 */
package app.linkage;

class ShiftedByteWriter extends CodeBuffer {
    @Override
    void writeFrame(int offset, int delta, int base, int extra) {
        int previous = size;
        // Each entry after the first adds one beyond its delta; for example, previous 10 and delta
        // 5 give size 16.
        size += delta + (previous == 0 ? 0 : 1);
        int value = delta;
        int target;
        // With threshold 16 in that example, value becomes 5 - stride. When neither position
        // equals threshold, nothing is written.
        if (threshold == size) {
            value -= stride;
        } else {
            if (threshold != previous) return;
            value += stride;
        }
        target = value;

        // Deltas below 64 fit in the single leading byte; larger ones take an extra byte plus a short.
        if (delta < 64 && target < 64) {
            buffer[offset] = (byte) (target + base);
        } else if (delta < 64) {
            byte[] expanded = expandArray(buffer, offset, 2);
            expanded[offset] = (byte) extra;
            ByteReader.writeShort(target, expanded, offset + 1);
            resizedBuffer = expanded;
        } else if (target < 64) {
            byte[] removed = removeRange(buffer, offset, 2);
            removed[offset] = (byte) (target + base);
            resizedBuffer = removed;
        } else {
            ByteReader.writeShort(target, buffer, offset + 1);
        }
    }

    @Override
    void writeShortOffset(int offset, int delta) {
        int previous = size;
        size += delta + (previous == 0 ? 0 : 1);
        int value = delta;
        int target;
        if (threshold == size) {
            value -= stride;
        } else {
            if (threshold != previous) return;
            value += stride;
        }
        target = value;

        ByteReader.writeShort(target, buffer, offset + 1);
    }

    /**
     * Bytes before offset keep their index, and bytes after the removed range shift down by count;
     * for example, length 6, offset 1, count 2 keeps bytes 0, 3, 4 and 5.
     */
    static byte[] removeRange(byte[] source, int offset, int count) {
        int end = offset + count;
        int length = source.length;
        byte[] result = new byte[length - count];
        for (int i = 0; i < length; i++) {
            if (i >= offset && i < end) {
                continue;
            }
            result[i - (i < end ? 0 : count)] = source[i];
        }
        return result;
    }

    ShiftedByteWriter(CodeOwner owner, int threshold, int stride) {
        super(owner, threshold, stride, false);
    }
}
