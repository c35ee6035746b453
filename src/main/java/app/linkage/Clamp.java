package app.linkage;

import org.lwjgl.input.Keyboard;

/** Keeps a key code inside the keyboard's table of keys. */
public final class Clamp {
    private Clamp() {
    }

    public static int clamp(int key) {
        return Math.max(0, Math.min(Keyboard.KEYBOARD_SIZE - 1, key));
    }
}
