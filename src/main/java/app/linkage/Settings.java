package app.linkage;

/** Stand-in for the add-on's access to the running game: its player and world. There is no game here. */
public final class Settings {
    private Settings() {
    }

    public static LocalPlayer getPlayer() {
        return GameClient.getPlayer();
    }

    public static TextField2 getField() {
        return getPlayer();
    }

    public static World getWorld() {
        return GameClient.getWorld();
    }

    public static World current() {
        return getWorld();
    }

    public static CameraState getValueHolder() {
        throw new IllegalStateException("no game is running");
    }

    public static GameTimer getTimer() {
        return GameClient.getTimer();
    }
}
