/*
 * Appends bytes at count and grows the array when it is full. size and length both report count,
 * not the capacity. getBytes returns a copy trimmed to count, and writeTo sends only the written
 * part.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** A growable byte buffer that class file parts are written into, big-endian like a DataOutputStream. */
public final class ByteBuffer2 extends OutputStream {
    private byte[] buf;
    private int count;

    public ByteBuffer2(int size) {
        buf = new byte[size];
    }

    public int size() {
        return count;
    }

    public int length() {
        return count;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(buf, count);
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    public void copyTo(OutputStream out) throws IOException {
        writeTo(out);
    }

    public void ensureCapacity(int extra) {
        if (count + extra > buf.length) {
            // The array grows to at least double its length. A 16-byte array holding 15 bytes that
            // needs 4 more grows to 32. count + extra covers larger writes and an initial size of
            // 0.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + extra));
        }
    }

    /**
     * Advances count over n bytes without writing them, leaving zeros that putShortAt or putIntAt
     * can overwrite later.
     */
    public void reserve(int n) {
        ensureCapacity(n);
        count += n;
    }

    @Override
    public void write(int b) {
        ensureCapacity(1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int off, int len) {
        ensureCapacity(len);
        System.arraycopy(data, off, buf, count, len);
        count += len;
    }

    public void writeShort(int v) {
        ensureCapacity(2);
        putShortAt(count, v);
        count += 2;
    }

    public void writeInt(int v) {
        ensureCapacity(4);
        putIntAt(count, v);
        count += 4;
    }

    public void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeUtf(String s) {
        int start = count;
        // Writes a placeholder length first, then patches it once the encoded byte count is known.
        writeShort(0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Char 0 falls outside 1..0x7F, so it takes the two-byte branch and is written as 0xC0
            // 0x80.
            if (c >= 1 && c <= 0x7F) {
                write(c);
            } else if (c <= 0x7FF) {
                write(0xC0 | c >> 6);
                write(0x80 | c & 0x3F);
            } else {
                write(0xE0 | c >> 12);
                write(0x80 | c >> 6 & 0x3F);
                write(0x80 | c & 0x3F);
            }
        }
        // The length excludes its own two bytes. "é" (0xE9) encodes as 0xC3 0xA9, so the stored
        // length is 2.
        putShortAt(start, count - start - 2);
    }

    /**
     * Overwrites bytes in place without growing the array or moving count, so pos + 1 must already
     * lie inside the array.
     */
    public void putShortAt(int pos, int v) {
        buf[pos] = (byte) (v >>> 8);
        buf[pos + 1] = (byte) v;
    }

    public void writeShortAt(int pos, int v) {
        putShortAt(pos, v);
    }

    public void putIntAt(int pos, int v) {
        buf[pos] = (byte) (v >>> 24);
        buf[pos + 1] = (byte) (v >>> 16);
        buf[pos + 2] = (byte) (v >>> 8);
        buf[pos + 3] = (byte) v;
    }
}
