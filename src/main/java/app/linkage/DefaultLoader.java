/*
 * Decodes a stream with ImageIO and packs its pixels into a direct RGBA byte buffer whose sides
 * are rounded up to powers of two. The three read methods funnel into readWithOptions and then
 * pack. pack records the image and texture sizes that the size getters return, so those getters
 * describe the last image packed.
 */
package app.linkage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;
import org.lwjgl.BufferUtils;

/** Reads any image the platform decodes into RGBA rows of a power-of-two texture. */
public class DefaultLoader implements ByteBufferReader {
    /**
     * When set, the last image row and column are copied one step into the padding.
     */
    private boolean edging = true;
    private int width;
    private int height;
    private int textureWidth;
    private int textureHeight;
    private ByteBuffer buffer;

    @Override
    public ByteBuffer read(InputStream in) throws IOException {
        return readWithOptions(in, false, false, null);
    }

    @Override
    public ByteBuffer readWithFlags(InputStream in, boolean flipped, int[] transparent) throws IOException {
        return readWithOptions(in, flipped, false, transparent);
    }

    @Override
    public ByteBuffer readWithOptions(InputStream in, boolean flipped, boolean forceAlpha, int[] transparent) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            // ImageIO returns null when no installed reader accepts the stream.
            throw new IOException("Unsupported image format");
        }
        // Default ARGB ints, one row after another, top row first.
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return pack(argb, image.getWidth(), image.getHeight(), flipped, transparent);
    }

    /** Lays out ARGB pixels given top row first as RGBA bytes, bottom row first when flipped. */
    protected ByteBuffer pack(int[] argb, int width, int height, boolean flipped, int[] transparent) {
        this.width = width;
        this.height = height;
        textureWidth = powerOfTwo(width);
        textureHeight = powerOfTwo(height);
        // A 100 by 30 image makes a 128 by 32 texture of 16384 bytes, and the padding stays zero.
        byte[] bytes = new byte[textureWidth * textureHeight * 4];
        for (int y = 0; y < height; y++) {
            int row = flipped ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int i = (row * textureWidth + x) * 4;
                // Reorders each ARGB int into R, G, B, A bytes.
                bytes[i] = (byte) (pixel >> 16);
                bytes[i + 1] = (byte) (pixel >> 8);
                bytes[i + 2] = (byte) pixel;
                bytes[i + 3] = (byte) (pixel >>> 24);
                // A pixel whose red, green and blue equal the three given values becomes fully
                // transparent; its own alpha plays no part in the match.
                if (transparent != null && (pixel >> 16 & 0xFF) == transparent[0]
                        && (pixel >> 8 & 0xFF) == transparent[1] && (pixel & 0xFF) == transparent[2]) {
                    bytes[i + 3] = 0;
                }
            }
        }
        if (edging) {
            if (height < textureHeight) {
                // Copies the last image row into the first padding row, across the full texture
                // width.
                System.arraycopy(bytes, (height - 1) * textureWidth * 4, bytes, height * textureWidth * 4, textureWidth * 4);
            }
            if (width < textureWidth) {
                for (int y = 0; y < textureHeight; y++) {
                    // For each texture row, copies the last image pixel into the first padding
                    // column, so the row copied in above gets it too.
                    System.arraycopy(bytes, (y * textureWidth + width - 1) * 4, bytes, (y * textureWidth + width) * 4, 4);
                }
            }
        }
        buffer = BufferUtils.createByteBuffer(bytes.length);
        // flip leaves position 0 and the limit at the byte count, ready to be read.
        buffer.put(bytes).flip();
        return buffer;
    }

    private static int powerOfTwo(int size) {
        // Starts at 2, so sizes 0, 1 and 2 all give 2; 64 stays 64 and 65 gives 128.
        int result = 2;
        while (result < size) {
            result *= 2;
        }
        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        edging = enabled;
    }

    @Override
    public int getStride() {
        return 32;
    }

    @Override
    public int getCapacity() {
        return width;
    }

    @Override
    public int getOffset() {
        return height;
    }

    @Override
    public int getLimit() {
        return textureWidth;
    }

    @Override
    public int getPosition() {
        return textureHeight;
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }
}
