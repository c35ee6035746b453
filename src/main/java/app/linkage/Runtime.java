package app.linkage;

import org.lwjgl.input.Keyboard;

/**
 * The game's keyboard: which keys are held, read through LWJGL's keyboard, and the game's key
 * bindings, which only the game can press.
 */
public class Runtime {
    public boolean isEnabled(int key) {
        return Keyboard.isCreated() && key < Keyboard.KEYBOARD_SIZE && Keyboard.isKeyDown(key);
    }

    public void setFlag(int key, boolean pressed) {
        throw new IllegalStateException("no game is running");
    }

    public boolean isFlagged() {
        throw new IllegalStateException("no game is running");
    }
}
