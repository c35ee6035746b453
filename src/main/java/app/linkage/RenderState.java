package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/** Stand-in for the game's render manager, which knows the entity the view is drawn from. There is no game here. */
public class RenderState {
    private final Object handle;

    public RenderState(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return this.handle;
    }

    public Entity2 getCamera() {
        throw new IllegalStateException("no game is running");
    }

    public void begin(double partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public void end(double partialTicks) {
        throw new IllegalStateException("no game is running");
    }

    public void setEnabled(boolean enabled) {
        throw new IllegalStateException("no game is running");
    }

    public void setDepthOffset(double offset) {
        throw new IllegalStateException("no game is running");
    }

    public void restoreDepthOffset(double offset) {
        throw new IllegalStateException("no game is running");
    }

    /** Saves the drawing attributes; end() restores them. */
    public static void begin() {
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
    }

    public static void end() {
        GL11.glPopAttrib();
    }

    public static void setColor(Color color) {
        GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
    }
}
