/*
 * Translates the four arrow codes into LWJGL Keyboard constants before asking whether the key is
 * held.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

/** The keyboard read by the platform's virtual key codes (37 left, 38 up, 39 right, 40 down). */
public final class KeyInput {
    private KeyInput() {
    }

    public static boolean isKeyDown(int code) {
        return Keyboard.isKeyDown(toKeyboard(code));
    }

    /**
     * Only 37 to 40 map to a key. Any other code throws IllegalArgumentException, so isKeyDown(65)
     * fails instead of returning false.
     */
    static int toKeyboard(int code) {
        switch (code) {
            case 37:
                return Keyboard.KEY_LEFT;
            case 38:
                return Keyboard.KEY_UP;
            case 39:
                return Keyboard.KEY_RIGHT;
            case 40:
                return Keyboard.KEY_DOWN;
            default:
                throw new IllegalArgumentException("no key for code " + code);
        }
    }
}
