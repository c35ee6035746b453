/*
 * A single shared instance caches textures by name. load returns the cached texture when the name
 * is already known, without reading the stream. Otherwise it decodes the stream into an RGBA byte
 * array with a row stride of width*4, wraps that array in a Texture with the given filter, and
 * caches the result.
 */
package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** Decodes image streams into textures, keeping one texture per name. */
public class TextureManager {
    private static final TextureManager INSTANCE = new TextureManager();
    private final Map<String, Texture> loaded = new HashMap<>();

    public static TextureManager getInstance() {
        return INSTANCE;
    }

    public Texture load(InputStream in, String name, boolean mipmaps, int filter) throws IOException {
        // A known name returns its stored texture even when a different stream is passed.
        Texture texture = loaded.get(name);
        if (texture == null) {
            ImageReader reader = new ImageReader(in);
            byte[] pixels = new byte[reader.getWidth() * reader.getHeight() * 4];
            reader.decode(ByteBuffer.wrap(pixels), reader.getWidth() * 4, PixelFormat.RGBA);
            texture = new Texture(reader.getWidth(), reader.getHeight(), pixels, filter);
            loaded.put(name, texture);
        }
        return texture;
    }
}
