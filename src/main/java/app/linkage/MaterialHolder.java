package app.linkage;

/** Stand-in for the game's blend state. There is no game here to hold it. */
public class MaterialHolder extends LinkFlags {
    public MaterialHolder(Object handle) {
        super(handle);
    }

    /** The switch that turns blending on and off. */
    public GlCapability getMaterial() {
        throw new IllegalStateException("no game is running");
    }
}
