package app.linkage;

import java.nio.ByteBuffer;

/**
 * Decoded pixels. The image's own size is getCapacity by getOffset; the buffer holds a texture of
 * getLimit by getPosition pixels, the next powers of two, with getStride bits a pixel.
 */
public interface BufferSource {
    int getStride();

    int getCapacity();

    int getOffset();

    int getLimit();

    int getPosition();

    ByteBuffer getBuffer();
}
