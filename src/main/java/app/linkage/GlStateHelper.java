package app.linkage;

import org.lwjgl.opengl.GL11;

/** Saves and restores the drawing state around the add-on's own drawing in the world. */
public final class GlStateHelper {
    private GlStateHelper() {
    }

    public static void pushGlState() {
        BoxRenderer.pushGlState();
    }

    /** Draws flat colour: no lighting, blended. */
    public static void disableState() {
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }

    public static void restoreState() {
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_LIGHTING);
    }
}
