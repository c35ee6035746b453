package app.linkage;

import org.lwjgl.input.Mouse;

/** The state of the mouse buttons, read from the game's input library. */
public final class SettingsFacade {
    private SettingsFacade() {
    }

    public static boolean isMouseDown(int button) {
        return Mouse.isButtonDown(button);
    }

    public static boolean isButtonDown(int button) {
        return isMouseDown(button);
    }

    public static boolean isEnabled(int button) {
        return isMouseDown(button);
    }
}
