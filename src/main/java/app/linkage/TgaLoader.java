/*
 * Reads the fixed TGA header and rejects anything but image type 2 without a colour map, at 24 or
 * 32 bits. It then reads the pixels as blue, green, red and optional alpha bytes into an ARGB int
 * array with the top row first. That array goes to the inherited pack along with the flip and
 * transparency options.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Reads uncompressed true-colour TGA images of 24 or 32 bits a pixel. */
public class TgaLoader extends DefaultLoader {
    @Override
    public ByteBuffer readWithOptions(InputStream in, boolean flipped, boolean forceAlpha, int[] transparent) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int idLength = data.readUnsignedByte();
        int colorMapType = data.readUnsignedByte();
        int imageType = data.readUnsignedByte();
        if (imageType != 2 || colorMapType != 0) {
            throw new IOException("Only uncompressed true-colour TGA images are supported");
        }
        // Skips the 5-byte colour map spec and the 2-byte x and y origins, which lands on the
        // width.
        data.skipBytes(9);
        // readUnsignedShort reads big-endian, but TGA stores little-endian. The stored bytes
        // 0x20,0x01 read as 0x2001 and swap to 0x0120, which is 288.
        int width = littleEndian(data.readUnsignedShort());
        int height = littleEndian(data.readUnsignedShort());
        int depth = data.readUnsignedByte();
        int descriptor = data.readUnsignedByte();
        if (depth != 24 && depth != 32) {
            throw new IOException("Only 24 and 32 bit TGA images are supported");
        }
        // The image ID field follows the header. Its length came from the first header byte.
        data.skipBytes(idLength);
        // With bit 5 of the descriptor set, rows are stored top first. Otherwise the first row
        // read is the bottom one and is written to y = height-1.
        boolean topFirst = (descriptor & 0x20) != 0;
        int[] argb = new int[width * height];
        for (int i = 0; i < height; i++) {
            int y = topFirst ? i : height - 1 - i;
            for (int x = 0; x < width; x++) {
                int blue = data.readUnsignedByte();
                int green = data.readUnsignedByte();
                int red = data.readUnsignedByte();
                // 24-bit pixels get full opacity.
                int alpha = depth == 32 ? data.readUnsignedByte() : 255;
                argb[y * width + x] = alpha << 24 | red << 16 | green << 8 | blue;
            }
        }
        return pack(argb, width, height, flipped, transparent);
    }

    private static int littleEndian(int value) {
        return (value & 0xFF) << 8 | value >> 8;
    }
}
