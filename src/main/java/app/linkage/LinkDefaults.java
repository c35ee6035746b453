package app.linkage;

/**
 * The flags that the links pass when they bind the game's members on the fallback path
 * (true: a failed binding is reported).
 */
public final class LinkDefaults {
    public static final boolean flag = true;
    public static final boolean fallbackFlag = true;
    public static final boolean required = true;

    private LinkDefaults() {
    }
}
