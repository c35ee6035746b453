package app.linkage;

/** Stand-in for a key binding of the game as its settings hold it, pressed and ticked as its key goes down. There is no game here. */
public class KeyBind extends ToggleHolder2 {
    public KeyBind(Object handle) {
        super(handle);
    }

    public static boolean isKeyDown(KeyBind key) {
        throw new IllegalStateException("no game is running");
    }

    public static void setKeyState(KeyBind key, boolean down) {
        throw new IllegalStateException("no game is running");
    }

    public static void onTick(KeyBind key) {
        throw new IllegalStateException("no game is running");
    }

    /** Sets the binding's state to whether its key is held now. */
    public static void refresh(KeyBind key) {
        setKeyState(key, isKeyDown(key));
    }
}
