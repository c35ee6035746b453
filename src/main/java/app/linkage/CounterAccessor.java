package app.linkage;

/**
 * Stand-in for the game's framebuffer object, kept on the project's own RenderTarget: the same
 * offscreen colour texture with an optional depth buffer.
 */
public class CounterAccessor {
    private final RenderTarget target;

    private CounterAccessor(RenderTarget target) {
        this.target = target;
    }

    public static CounterAccessor create(int width, int height, boolean depth) {
        return new CounterAccessor(new RenderTarget(width, height, depth));
    }

    /** Draws into this framebuffer from now on, with the viewport set to it when asked. */
    public void setEnabled(boolean setViewport) {
        target.bindFramebuffer(setViewport);
    }

    /** Goes back to the framebuffer bound before. */
    public void reset() {
        target.bind();
    }

    /** Binds the colour texture for drawing it. */
    public void decrement() {
        target.syncTextureBinding();
    }

    /** Puts back the texture bound before decrement. */
    public void clear() {
        target.restoreTexture();
    }

    public void setRange(int width, int height) {
        target.resize(width, height);
    }

    public boolean isEnabled() {
        return target.hasDepth;
    }

    /** The depth buffer's id, -1 when it has none. */
    public int getCounter() {
        return target.depthBuffer;
    }

    public void setCount(int depthBuffer) {
        target.depthBuffer = depthBuffer;
    }
}
