/*
 * setup renders the item once into a new square framebuffer, then draw maps that texture onto a
 * quad of any size with a given alpha. render puts back the previously bound framebuffer and the
 * saved viewport afterwards. draw must follow setup, because framebuffer is null until render
 * runs.
 */
package app.linkage;

import java.nio.IntBuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * An item icon drawn once into its own framebuffer, 16 units square at the given scale, and then
 * drawn from there as a textured quad.
 */
class Sprite4 {
    private RenderTarget framebuffer;

    static void setup(Sprite4 sprite, ValueHandle item, float scale) {
        sprite.render(item, scale);
    }

    private void render(ValueHandle item, float scale) {
        // For example, scale 1.5 gives ceil(24.0) = 24 pixels, and scale 0.01 gives ceil(0.16) =
        // 1.
        int size = Math.max(1, (int) Math.ceil(16.0F * scale));
        int previousFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        IntBuffer viewport = BufferUtils.createIntBuffer(16);
        // Saved before the new framebuffer is bound and restored at the end, so the caller keeps
        // its viewport.
        GlStack.getInteger(GL11.GL_VIEWPORT, viewport);
        framebuffer = new RenderTarget(size, size, true);
        framebuffer.bindFramebuffer(true);
        // Clears to transparent black, so texels the item does not cover stay see-through when
        // draw blends.
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // The projection spans 16 by 16 units whatever the pixel size, so the item drawn at scale
        // 1 fills the texture; y runs downward.
        GL11.glOrtho(0.0, 16.0, 16.0, 0.0, -1000.0, 3000.0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        RenderUtils.drawItem(item, 1.0, 0.0, 0.0);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        // Rebinds whichever framebuffer was bound before, not the default one.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFramebuffer);
        GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
    }

    /** Draws the icon width by height at x, y; the framebuffer's rows run bottom-up, so v is flipped. */
    void draw(float x, float y, int width, int height, float alpha) {
        // Records which states were on, so only the ones this method enabled are disabled again.
        boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        framebuffer.syncTextureBinding();
        GL11.glColor4f(1.0F, 1.0F, 1.0F, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0.0F, 1.0F);
        GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0.0F, 0.0F);
        GL11.glVertex2f(x, y + height);
        GL11.glTexCoord2f(1.0F, 0.0F);
        GL11.glVertex2f(x + width, y + height);
        GL11.glTexCoord2f(1.0F, 1.0F);
        GL11.glVertex2f(x + width, y);
        GL11.glEnd();
        framebuffer.restoreTexture();
        // Leaves the colour opaque white; the colour set before the call is not kept.
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        if (!blend) {
            GL11.glDisable(GL11.GL_BLEND);
        }
        if (!texture) {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }
    }
}
