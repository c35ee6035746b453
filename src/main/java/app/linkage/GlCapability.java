package app.linkage;

/** Stand-in for one switchable capability of the game's GL state. There is no game here to switch it. */
public class GlCapability extends LinkFlags {
    public GlCapability(Object handle) {
        super(handle);
    }

    public void setEnabled(boolean enabled) {
        throw new IllegalStateException("no game is running");
    }
}
