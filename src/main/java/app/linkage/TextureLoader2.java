package app.linkage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Texture loader utility wrapping TextureManager for common texture loading patterns
 * with an explicit label for texture identification.
 */
public class TextureLoader2 {

    /**
     * Load a texture from an input stream with a specified label and filtering mode.
     */
    public static Texture loadTexture(String label, InputStream inputStream, boolean generateMipmaps, int filter) throws IOException {
        // The texture name is the stream's toString, a dot, then the label.
        return TextureManager.getInstance().load(
                inputStream,
                inputStream.toString() + "." + label,
                generateMipmaps,
                filter
        );
    }

    /**
     * Load a texture from an input stream with default linear filtering.
     */
    public static Texture loadTexture(String label, InputStream inputStream, boolean generateMipmaps) throws IOException {
        // Passes 9729 as the filter, which is GL_LINEAR.
        return TextureLoader2.loadTexture(
                label,
                inputStream,
                generateMipmaps,
                9729 // GL_LINEAR
        );
    }

    /**
     * Load a texture from an input stream with no mipmaps and linear filtering.
     */
    public static Texture loadTexture(String label, InputStream inputStream) throws IOException {
        // Uses no mipmaps and the GL_LINEAR filter.
        return TextureLoader2.loadTexture(
                label,
                inputStream,
                false,
                9729 // GL_LINEAR
        );
    }

    /**
     * Load a texture from an input stream with no mipmaps and a specified filter.
     */
    public static Texture loadTexture(String label, InputStream inputStream, int filter) throws IOException {
        // Keeps the given filter but always turns mipmaps off.
        return TextureLoader2.loadTexture(
                label,
                inputStream,
                false,
                filter
        );
    }
}
