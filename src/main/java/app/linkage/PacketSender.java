package app.linkage;

/** Stand-in for pressing the game's key bindings from the add-on. There is no game here. */
public final class PacketSender {
    private PacketSender() {
    }

    public static void setPressed(ToggleHolder2 key, boolean pressed) {
        throw new IllegalStateException("no game is running");
    }

    public static void setState(ToggleHolder2 key, boolean pressed, boolean down) {
        throw new IllegalStateException("no game is running");
    }
}
