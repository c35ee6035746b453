package app.linkage;

/** Stand-in for the game's builder of a block's outline from its state. There is no game here. */
public class RendererFactory {
    private final MapLookup state;

    public RendererFactory(MapLookup state) {
        this.state = state;
    }

    public RendererFactory createWith(float partialTicks, PackedPosition pos) {
        throw new IllegalStateException("no game is running");
    }

    public BoundingBox build() {
        throw new IllegalStateException("no game is running");
    }
}
