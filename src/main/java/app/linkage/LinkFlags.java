package app.linkage;

/**
 * A wrapper around one object of the game, and the flags that the links pass when they bind the
 * game's members (true: a failed binding is reported).
 */
public class LinkFlags {
    public static final boolean DEFAULT = true;
    public static final boolean enabled = true;
    public static final boolean defaultFlag = true;
    public static final boolean c = true;
    public static final boolean fastPath = true;
    public static final boolean fallbackMode = true;
    public static final boolean defaultAccess = true;
    public static final boolean FLAG = true;
    public static final boolean OWNER = true;
    public static final boolean useAltContext = false;
    public static final boolean skipOptionalLinks = false;

    protected final Object handle;

    public LinkFlags(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }

    /** Whether a game object stands behind this wrapper. */
    public boolean isPresent() {
        return handle != null;
    }

    public boolean isEmpty() {
        return handle == null;
    }

    /** The switch that picks which of two hidden names a link binds, as AppController keeps it. */
    public static final class Toggles {
        private Toggles() {
        }

        public static boolean isEnabled() {
            return AppController.current.isLicensed();
        }

        public static boolean isActive() {
            return isEnabled();
        }
    }
}
