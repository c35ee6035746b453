/*
 * Trims surrounding whitespace from text. A null input yields an empty string.
 */
package app.linkage;

public final class TextUtil {
    private TextUtil() {
    }

    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
