package app.linkage;

/** Stand-in for one active potion effect of the game: its level and the ticks left. */
public class GlDepthHolder {
    private final Object handle;

    public GlDepthHolder(Object handle) {
        this.handle = handle;
    }

    public int getAmplifier() {
        throw new IllegalStateException("no game is running");
    }

    public int getDuration() {
        throw new IllegalStateException("no game is running");
    }

    public int getEffectId() {
        throw new IllegalStateException("no game is running");
    }

    public int getFormat() {
        throw new IllegalStateException("no game is running");
    }

    public int getMinDepth() {
        throw new IllegalStateException("no game is running");
    }

    public int getPrimaryValue() {
        throw new IllegalStateException("no game is running");
    }

    public int getSecondaryValue() {
        throw new IllegalStateException("no game is running");
    }
}
