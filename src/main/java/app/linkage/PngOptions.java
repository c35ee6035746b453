/*
 * Checks the eight PNG signature bytes ahead of the default loader, then rewinds so the default
 * loader still reads the stream from its start.
 */
package app.linkage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** The loader for PNG streams: refuses anything without the PNG signature. */
public class PngOptions extends DefaultLoader {
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    @Override
    public ByteBuffer readWithOptions(InputStream in, boolean flipped, boolean forceAlpha, int[] transparent) throws IOException {
        InputStream source = in.markSupported() ? in : new BufferedInputStream(in);
        source.mark(SIGNATURE.length);
        for (byte b : SIGNATURE) {
            // read() returns 0 to 255 or -1, so the signed byte is masked for 137 to match, and a
            // stream shorter than the signature fails here.
            if (source.read() != (b & 0xFF)) {
                throw new IOException("Not a PNG stream");
            }
        }
        source.reset();
        return super.readWithOptions(source, flipped, forceAlpha, transparent);
    }
}
