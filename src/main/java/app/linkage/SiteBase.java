package app.linkage;

/**
 * The base of the add-on's string decoders. The strings and their keys are hidden, so no decoder
 * is written here: each one fails when asked, as the hidden sites do.
 */
public abstract class SiteBase {
    public static boolean enabled;

    public String decrypt(String value) {
        throw new IllegalStateException("hidden string (" + getClass().getSimpleName() + ")");
    }
}
