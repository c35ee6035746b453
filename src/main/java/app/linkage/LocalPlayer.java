package app.linkage;

/** Stand-in for the player of this game client. */
public class LocalPlayer extends TextField2 {
    public LocalPlayer(Object handle) {
        super(handle);
    }
}
