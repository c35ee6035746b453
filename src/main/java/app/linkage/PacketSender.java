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

    /** Ticks the key binding once, as a press that the game handles on its next tick. */
    public static void sendToggle(ToggleHolder2 key) {
        throw new IllegalStateException("no game is running");
    }

    public static void sendToggle(ToggleHolder2 key, boolean pressed) {
        setPressed(key, pressed);
    }

    public static void sendToggle(ToggleHolder2 key, boolean pressed, boolean down) {
        setState(key, pressed, down);
    }

    /** Sends the packet that opens the player's inventory over the connection. */
    public static void send(SlotList connection) {
        throw new IllegalStateException("no game is running");
    }

    public static void send(SlotList connection, boolean open) {
        throw new IllegalStateException("no game is running");
    }

    public static void send(SlotList connection, boolean open, boolean reply) {
        throw new IllegalStateException("no game is running");
    }
}
