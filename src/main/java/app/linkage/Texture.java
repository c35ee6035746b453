/*
 * Holds width×height RGBA bytes and creates the GL texture lazily. The first bind generates an id
 * and uploads the pixels, with the stored filter used for both minifying and magnifying. Later
 * binds only rebind that id. getPixel reads straight from the array, so it works before any
 * upload.
 */
package app.linkage;

import java.nio.ByteBuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** RGBA pixels kept in memory and sent to GL the first time they are bound. */
public class Texture {
    private final int width;
    private final int height;
    private final byte[] pixels;
    private final int filter;
    /**
     * The value -1 marks that no GL texture has been generated yet.
     */
    private int textureId = -1;

    public Texture(int width, int height, byte[] pixels, int filter) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.filter = filter;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as red, green, blue, alpha, each 0..255. */
    public int[] getPixel(int x, int y) {
        // Pixels take four bytes each, in rows of width pixels. For width 10, pixel (2,3) starts
        // at (3*10+2)*4 = 128.
        int i = (y * width + x) * 4;
        // The & 0xFF turns Java's signed bytes into values of 0..255.
        return new int[] {pixels[i] & 0xFF, pixels[i + 1] & 0xFF, pixels[i + 2] & 0xFF, pixels[i + 3] & 0xFF};
    }

    public void bind() {
        if (textureId == -1) {
            ByteBuffer buffer = BufferUtils.createByteBuffer(pixels.length);
            // The flip sets the limit to the bytes written and rewinds the position to 0, so GL
            // reads the whole buffer.
            buffer.put(pixels).flip();
            textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            // Tells GL the rows are packed with no padding between them.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        }
    }
}
