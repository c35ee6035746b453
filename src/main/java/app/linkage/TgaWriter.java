/*
 * Writes a glyph as an uncompressed true-colour TGA image: an 18-byte header with the glyph's
 * width and height, then its pixels as 24-bit BGR or, when rgba is set, 32-bit BGRA.
 * DataOutputStream writes shorts big-endian, so every 16-bit header field passes through swapBytes
 * to get TGA's little-endian order.
 */
package app.linkage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TgaWriter implements ImageWriter {
   @Override
   public void write(GlyphInfo glyph, String name, OutputStream output, boolean rgba) throws IOException {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output));
      out.writeByte(0);
      out.writeByte(0);
      // Image type 2 is uncompressed true-colour; the id length and colour map fields are zero
      // because there is no image id or palette.
      out.writeByte(2);
      out.writeShort(swapBytes((short)0));
      out.writeShort(swapBytes((short)0));
      out.writeByte(0);
      out.writeShort(swapBytes((short)0));
      out.writeShort(swapBytes((short)0));
      out.writeShort(swapBytes((short)glyph.getWidth()));
      out.writeShort(swapBytes((short)glyph.getHeight()));
      // The pixel depth of 32 or 24 bits is followed by the descriptor byte.
      if (rgba) {
         out.writeByte(32);
         out.writeByte(1);
      } else {
         out.writeByte(24);
         out.writeByte(0);
      }

      // Rows are written bottom-up, pixels in BGR(A) order.
      for (int y = glyph.getHeight() - 1; y >= 0; y--) {
         for (int x = 0; x < glyph.getWidth(); x++) {
            Color2 color = glyph.getPixel(x, y);
            // Each channel is scaled from the 0 to 1 range to 0 to 255 and truncated; for example
            // 0.5 gives 127.5, written as 127, and 1.0 gives 255.
            out.writeByte((byte)(color.blue * 255.0F));
            out.writeByte((byte)(color.green * 255.0F));
            out.writeByte((byte)(color.red * 255.0F));
            if (rgba) {
               out.writeByte((byte)(color.alpha * 255.0F));
            }
         }
      }

      // Closing flushes the buffer and also closes the caller's output stream.
      out.close();
   }

   // Converts a 16-bit value to little-endian byte order.
   private static short swapBytes(short value) {
      // For example 0x0102 gives b1 = 0x02 and b2 = 0x01, so the result is 0x0201; the masks keep
      // the sign extension of negative shorts out of the result.
      int b1 = value & 0xFF;
      int b2 = (value & 65280) >>> 8;
      return (short)(b1 << 8 | b2);
   }
}
