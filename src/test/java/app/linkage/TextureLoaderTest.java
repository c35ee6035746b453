/*
 * Checks that the texture loader picks a reader by file suffix, reads an image into an RGBA buffer
 * padded to power-of-two sizes with the edge pixels repeated, falls back when the PNG reader
 * cannot read the data, and fails with suppressed errors when no reader can.
 */
package app.linkage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextureLoaderTest {
    private static byte[] image(String format) throws IOException {
        // 3 by 5 pixels, with distinct colours in the top and bottom of the right column so the
        // padding can be checked against them.
        BufferedImage image = new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 0, 0x112233);
        image.setRGB(2, 4, 0x445566);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    void pngLoaderFallsBackAndPadsTheImageToPowersOfTwoRepeatingItsEdges() throws IOException {
        // The upper-case suffix still gives a loader; it is handed BMP bytes, so it succeeds only
        // by falling back to another reader.
        ByteBufferReader loader = TextureLoader.getLoader("cursor.PNG");
        ByteBuffer pixels = loader.readWithOptions(new ByteArrayInputStream(image("bmp")), false, true, null);
        // getCapacity and getOffset report the source size 3 by 5, while getLimit and getPosition
        // report the padded 4 by 8.
        assertEquals(3, loader.getCapacity());
        assertEquals(5, loader.getOffset());
        assertEquals(4, loader.getLimit());
        assertEquals(8, loader.getPosition());
        // 4·8 pixels of 4 bytes each make 128 bytes.
        assertEquals(4 * 8 * 4, pixels.remaining());
        // (y·4 + x)·4 + 1 picks the green byte, second of four: column 3 of row 0 repeats 0x22
        // from column 2, and row 5 of column 2 repeats 0x55 from row 4.
        assertEquals(0x22, pixels.get((0 * 4 + 3) * 4 + 1));
        assertEquals(0x55, pixels.get((5 * 4 + 2) * 4 + 1));
    }

    @Test
    void readsPngThroughThePngLoaderAndRefusesWhatNoLoaderReads() throws IOException {
        ByteBufferReader loader = TextureLoader.getLoader("icon.png");
        // Real PNG data read through the PNG loader pads width 3 to 4 as well.
        loader.readWithFlags(new ByteArrayInputStream(image("png")), true, null);
        assertEquals(4, loader.getLimit());
        // Three bytes that no reader accepts give an IOException carrying two suppressed
        // exceptions.
        IOException failure = assertThrows(IOException.class, () -> TextureLoader.getLoader("x.png").read(new ByteArrayInputStream(new byte[] {1, 2, 3})));
        assertEquals(2, failure.getSuppressed().length);
    }

    @Test
    void suffixPicksTheReader() {
        // .tga gives a TgaLoader, and .gif gives something other than the PNG loader.
        assertTrue(TextureLoader.getLoader("a.tga") instanceof TgaLoader);
        assertFalse(TextureLoader.getLoader("a.gif") instanceof PngLoader);
    }
}
