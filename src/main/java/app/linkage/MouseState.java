package app.linkage;

import org.lwjgl.input.Mouse;

/** The mouse as the player holds it. */
public final class MouseState {
    private MouseState() {
    }

    /** Whether the right button, the one that places blocks, is held. */
    public static boolean isActive() {
        return Mouse.isButtonDown(1);
    }
}
