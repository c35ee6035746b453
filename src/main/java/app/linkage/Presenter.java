package app.linkage;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** What the add-on shows beside the game: the on-screen elements and the state of the keys. */
public class Presenter {
    public static boolean active;

    public static boolean isShown() {
        return active;
    }

    /** Whether the player holds the key of the binding. */
    public static boolean isPressed(ToggleHolder2 key) {
        return key.isDown();
    }

    public static boolean isHeld(ToggleHolder2 key) {
        return isPressed(key);
    }
    public HudModule hud;

    /** Whether the key is held; mouse buttons are key codes shifted by -100. */
    public static boolean isActive(int key) {
        if (key < 0) {
            return Mouse.isButtonDown(key + 100);
        }
        return key > 0 && Keyboard.isKeyDown(key);
    }
}
