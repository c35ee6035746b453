package app.linkage;

/** Stand-in for the game's table of key bindings: it maps stored key codes and releases or updates the bound keys. There is no game here. */
public final class Clamp {
    private Clamp() {
    }

    /** The game's key code for a stored key or mouse button code. */
    public static int clamp(int code) {
        throw new IllegalStateException("no game is running");
    }

    /** The game's key code for a key reported by the system with its flags. */
    public static int clamp(int code, int flags) {
        throw new IllegalStateException("no game is running");
    }

    /** Releases every bound key. */
    public static void reset() {
        throw new IllegalStateException("no game is running");
    }

    /** Updates the bound keys from the keys held now. */
    public static void apply() {
        throw new IllegalStateException("no game is running");
    }
}
