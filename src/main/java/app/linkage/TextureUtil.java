/*
 * Non-instantiable holder of the static preloadTextures call, which returns immediately.
 */
package app.linkage;

public final class TextureUtil {
    private TextureUtil() {
    }

    public static void preloadTextures() {
    }
}
