/*
 * Checks that the TGA writer puts an 18-byte header before the pixel rows, writes the rows
 * bottom-up in blue, green, red, alpha order with 4 or 3 bytes a pixel, and that the TGA loader
 * reads the 3-byte form back top-down in RGBA. image draws a two-column image from ARGB values,
 * saves it as PNG and wraps those bytes in a GlyphInfo.
 */
package app.linkage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TgaWriterTest {
    private static GlyphInfo image(String name, int... argb) throws Exception {
        // Two pixels a row, so the values fill the image row by row from the top.
        BufferedImage source = new BufferedImage(2, argb.length / 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < argb.length; i++) {
            source.setRGB(i % 2, i / 2, argb[i]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(source, "png", png);
        return new GlyphInfo(new ByteArrayInputStream(png.toByteArray()), name, false);
    }

    @Test
    void writesHeaderThenRowsBottomUpInBgraOrder() throws Exception {
        GlyphInfo image = image("tga-rgba", 0xFF102030, 0x80405060, 0xFFA0B0C0, 0x00D0E0F0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TgaWriter().write(image, "tga", out, true);
        byte[] tga = out.toByteArray();
        assertEquals(18 + 2 * 2 * 4, tga.length);
        assertEquals(2, tga[2]);
        // Bytes 12 to 15 give width and height 2 as low-byte-first pairs, and byte 16 gives 32
        // bits a pixel.
        assertArrayEquals(new byte[] {2, 0, 2, 0, 32, 1}, Arrays.copyOfRange(tga, 12, 18));
        // The bottom row comes first, each pixel as blue, green, red, alpha: 0xFFA0B0C0 becomes C0
        // B0 A0 FF, the fully transparent 0x00D0E0F0 keeps its colour with alpha 0, and the
        // partial 0x80 comes through unchanged.
        assertArrayEquals(new byte[] {
            (byte) 0xC0, (byte) 0xB0, (byte) 0xA0, (byte) 0xFF, (byte) 0xF0, (byte) 0xE0, (byte) 0xD0, 0,
            0x30, 0x20, 0x10, (byte) 0xFF, 0x60, 0x50, 0x40, (byte) 0x80}, Arrays.copyOfRange(tga, 18, tga.length));
    }

    @Test
    void withoutAlphaWritesThreeBytesAPixelAndTheLoaderReadsItBack() throws Exception {
        GlyphInfo image = image("tga-rgb", 0xFF102030, 0xFF405060, 0xFFA0B0C0, 0xFFD0E0F0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TgaWriter().write(image, "tga", out, false);
        byte[] tga = out.toByteArray();
        // Three bytes a pixel give 18 + 12 bytes, and byte 16 drops to 24.
        assertEquals(18 + 2 * 2 * 3, tga.length);
        assertEquals(24, tga[16]);
        TgaLoader loader = new TgaLoader();
        // Reading back undoes both writer orders: the first row is the top row again in red,
        // green, blue order, with FF filled in as alpha.
        ByteBuffer pixels = loader.read(new ByteArrayInputStream(tga));
        assertEquals(2, loader.getCapacity());
        assertEquals(2, loader.getOffset());
        byte[] firstRow = new byte[8];
        pixels.get(firstRow);
        assertArrayEquals(new byte[] {0x10, 0x20, 0x30, (byte) 0xFF, 0x40, 0x50, 0x60, (byte) 0xFF}, firstRow);
    }
}
