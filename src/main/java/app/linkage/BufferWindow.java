/*
 * Presents a fixed region of a ByteBuffer through BufferSource. The start offset is reported as
 * both offset and position, and the length as both capacity and limit. The stride is read from the
 * header reader on each call, and all fields are set once at construction.
 */
package app.linkage;

import java.nio.ByteBuffer;

class BufferWindow implements BufferSource {
    final ByteBuffer buffer;
    final int length;
    final ByteBufferReader header;
    final BufferOwner owner;
    final int offset;

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getCapacity() {
        return length;
    }

    @Override
    public int getStride() {
        return header.getStride();
    }

    @Override
    public int getPosition() {
        return offset;
    }


    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int getLimit() {
        return length;
    }

    BufferWindow(BufferOwner owner, ByteBufferReader header, int offset, ByteBuffer buffer, int length) {
        this.owner = owner;
        this.header = header;
        this.offset = offset;
        this.buffer = buffer;
        this.length = length;
    }
}
