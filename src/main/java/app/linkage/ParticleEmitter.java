package app.linkage;

import org.lwjgl.opengl.GL11;

/** Stand-in for the game's tessellator: the same vertex calls, sent straight to GL in immediate mode. */
public class ParticleEmitter {
    private static final ParticleEmitter INSTANCE = new ParticleEmitter();
    private boolean drawing;

    public static ParticleEmitter getInstance() {
        return INSTANCE;
    }

    /** The buffer that text and shapes are drawn into; here the emitter itself. */
    public ParticleEmitter getBuffers() {
        return this;
    }

    public void begin(int mode) {
        GL11.glBegin(mode);
        drawing = true;
    }

    public void vertex(double x, double y, double z, double u, double v) {
        GL11.glTexCoord2d(u, v);
        GL11.glVertex3d(x, y, z);
    }

    public void stop() {
        if (drawing) {
            GL11.glEnd();
            drawing = false;
        }
    }
}
