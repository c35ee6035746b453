package app.linkage;

/** Presses the game's movement keys for the player, and gives them back to his own keyboard. */
public final class InputControl {
    private InputControl() {
    }

    public static void setSail(ToggleHolder2 key, boolean pressed) {
        key.setPressed(pressed);
    }

    private static KeyBind[] movementKeys() {
        GameSettings settings = GameClient.getSettings();
        return new KeyBind[]{settings.keyForward(), settings.keyBack(), settings.keyLeft(), settings.keyRight(),
                settings.keyJump(), settings.keySneak()};
    }

    /** Sets each movement key to whether the player holds it. */
    public static void refreshSails() {
        for (KeyBind key : movementKeys()) {
            KeyBind.refresh(key);
        }
    }

    /** Lets go of every movement key. */
    public static void resetSails() {
        for (KeyBind key : movementKeys()) {
            KeyBind.setKeyState(key, false);
        }
    }
}
