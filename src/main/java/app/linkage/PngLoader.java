/*
 * Reads an image by trying each added loader in turn on a full copy of the input, and remembers
 * the first one that succeeds. The stride, capacity, offset, limit, position and buffer getters
 * forward to that loader, so they describe the last image read and throw until one has been read.
 * read and readWithFlags pass through readWithOptions with forceAlpha off, and read also with no
 * flip and no transparent colours.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Tries its loaders in the order added and keeps the first that reads the stream. */
public class PngLoader implements ByteBufferReader {
    private final List<ByteBufferReader> loaders = new ArrayList<>();
    /**
     * Set only when a loader succeeds; a later failed read leaves the previous loader in place.
     */
    private ByteBufferReader picked;

    public void addLoader(ByteBufferReader loader) {
        loaders.add(loader);
    }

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
        // The whole stream is buffered first because a loader that rejects it may already have
        // consumed bytes; each loader then gets a fresh stream over the same bytes.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            copy.write(chunk, 0, n);
        }
        // Each loader's IOException is attached as suppressed, so the thrown error shows why every
        // one refused; with no loaders it is thrown with nothing attached.
        IOException failure = new IOException("No loader could read the image");
        for (ByteBufferReader loader : loaders) {
            try {
                ByteBuffer result = loader.readWithOptions(new ByteArrayInputStream(copy.toByteArray()), flipped, forceAlpha, transparent);
                picked = loader;
                return result;
            } catch (IOException e) {
                failure.addSuppressed(e);
            }
        }
        throw failure;
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (ByteBufferReader loader : loaders) {
            loader.setEnabled(enabled);
        }
    }

    private ByteBufferReader picked() {
        if (picked == null) {
            throw new IllegalStateException("No image has been read yet");
        }
        return picked;
    }

    @Override
    public int getStride() {
        return picked().getStride();
    }

    @Override
    public int getCapacity() {
        return picked().getCapacity();
    }

    @Override
    public int getOffset() {
        return picked().getOffset();
    }

    @Override
    public int getLimit() {
        return picked().getLimit();
    }

    @Override
    public int getPosition() {
        return picked().getPosition();
    }

    @Override
    public ByteBuffer getBuffer() {
        return picked().getBuffer();
    }
}
