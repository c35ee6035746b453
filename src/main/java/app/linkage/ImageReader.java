/*
 * Reads an image with ImageIO once, then writes its pixels into a buffer at four bytes each: red,
 * green, blue and alpha, or white plus the alpha for the WHITE format.
 */
package app.linkage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

/** Decodes an image stream into rows of RGBA bytes. */
public class ImageReader {
    private final BufferedImage image;

    public ImageReader(InputStream in) throws IOException {
        image = ImageIO.read(in);
        // ImageIO.read returns null when no installed reader knows the format.
        if (image == null) {
            throw new IOException("Unsupported image format");
        }
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Writes the rows top-down, each starting stride bytes after the one before. */
    public void decode(ByteBuffer buffer, int stride, PixelFormat format) {
        int start = buffer.position();
        for (int y = 0; y < image.getHeight(); y++) {
            // Each row starts a fixed stride after the first, so the stride must be at least width
            // * 4; a width of 3 with a stride of 16 leaves 4 unused bytes per row.
            buffer.position(start + y * stride);
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                if (format == PixelFormat.WHITE) {
                    buffer.put((byte) 255).put((byte) 255).put((byte) 255);
                } else {
                    buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb);
                }
                // The unsigned shift takes the top byte, so alpha is written last for both
                // formats.
                buffer.put((byte) (argb >>> 24));
            }
        }
    }
}
