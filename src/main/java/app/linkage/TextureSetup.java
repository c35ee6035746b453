package app.linkage;

import org.lwjgl.opengl.GL11;

/** Texture environment for a freshly bound texture: its texels are tinted by the current colour. */
public class TextureSetup {
    public static void apply() {
        GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
    }
}
