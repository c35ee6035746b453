package app.linkage;

/** Stand-in for a key binding of the game. There is no game here to press it. */
public class ToggleHolder2 {
    private final Object handle;

    public ToggleHolder2(Object handle) {
        this.handle = handle;
    }

    public boolean isPressed() {
        throw new IllegalStateException("no game is running");
    }

    public boolean isDown() {
        throw new IllegalStateException("no game is running");
    }

    public void setToggleSafe(boolean pressed) {
        throw new IllegalStateException("no game is running");
    }

    public void setPressed(boolean pressed) {
        throw new IllegalStateException("no game is running");
    }

    public int getCode() {
        throw new IllegalStateException("no game is running");
    }

    /** Presses the key the given number of times. */
    public void click(int times) {
        throw new IllegalStateException("no game is running");
    }
}
