package app.linkage;

/**
 * Walks the frames of a stack map table and hands each frame's offset delta to a subclass, which
 * rewrites it in place or in a resized copy; the copy replaces the owner's table after the walk.
 */
abstract class CodeBuffer {
    final CodeOwner owner;
    final byte[] buffer;
    byte[] resizedBuffer;
    final int threshold;
    final int stride;
    final boolean exclusive;
    int size;

    CodeBuffer(CodeOwner owner, int threshold, int stride, boolean exclusive) {
        this.owner = owner;
        this.buffer = owner.get();
        this.threshold = threshold;
        this.stride = stride;
        this.exclusive = exclusive;
    }

    /** A same frame (base 0, long form 251) or a one-stack-item frame (base 64, long form 247). */
    abstract void writeFrame(int offset, int delta, int base, int extra);

    /** Any other frame: its delta is the short after the frame type. */
    abstract void writeShortOffset(int offset, int delta);

    void run() {
        int count = ByteReader.readShort(buffer, 0);
        int pos = 2;
        for (int i = 0; i < count; i++) {
            pos = visitFrame(pos);
        }
        if (resizedBuffer != null) {
            owner.set(resizedBuffer);
        }
    }

    private int visitFrame(int pos) {
        int type = buffer[pos] & 0xff;
        if (type < 64) {
            writeFrame(pos, type, 0, 251);
            return pos + 1;
        }
        if (type < 128) {
            writeFrame(pos, type - 64, 64, 247);
            return skipType(pos + 1);
        }
        if (type < 247) {
            throw new IllegalStateException("bad stack map frame type " + type);
        }
        int delta = ByteReader.readShort(buffer, pos + 1);
        if (type == 247) {
            writeFrame(pos, delta, 64, 247);
            return skipType(pos + 3);
        }
        if (type == 251) {
            writeFrame(pos, delta, 0, 251);
            return pos + 3;
        }
        writeShortOffset(pos, delta);
        int next = pos + 3;
        if (type < 251) {
            return next;
        }
        if (type < 255) {
            for (int i = 251; i < type; i++) {
                next = skipType(next);
            }
            return next;
        }
        for (int list = 0; list < 2; list++) {
            int n = ByteReader.readShort(buffer, next);
            next += 2;
            for (int i = 0; i < n; i++) {
                next = skipType(next);
            }
        }
        return next;
    }

    private int skipType(int pos) {
        int tag = buffer[pos] & 0xff;
        return pos + (tag == 7 || tag == 8 ? 3 : 1);
    }

    /** A copy of source with count zero bytes inserted after offset's byte. */
    static byte[] expandArray(byte[] source, int offset, int count) {
        byte[] result = new byte[source.length + count];
        System.arraycopy(source, 0, result, 0, offset + 1);
        System.arraycopy(source, offset + 1, result, offset + 1 + count, source.length - offset - 1);
        return result;
    }
}
