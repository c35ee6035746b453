/*
 * Declares one method that writes a glyph image in a named format to a stream.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

public interface ImageWriter {
    void write(GlyphInfo image, String format, OutputStream output, boolean alpha) throws IOException;
}
