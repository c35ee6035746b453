package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the game's matrix and item-lighting helpers: the same GL calls made directly.
 */
public class MatrixStack {
    public static void pushMatrix() {
        GL11.glPushMatrix();
    }

    public static void popMatrix() {
        GL11.glPopMatrix();
    }

    public static void loadIdentity() {
        GL11.glLoadIdentity();
    }

    /** Turns on the lighting that items are drawn under. */
    public static void begin() {
        GL11.glEnable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_LIGHT0);
        GL11.glEnable(GL11.GL_COLOR_MATERIAL);
        GL11.glColorMaterial(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT_AND_DIFFUSE);
    }

    public static void end() {
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_LIGHT0);
        GL11.glDisable(GL11.GL_COLOR_MATERIAL);
    }
}
