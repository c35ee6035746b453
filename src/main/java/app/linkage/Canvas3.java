package app.linkage;

import org.lwjgl.opengl.GL11;

/** Posted while the game draws its overlay; a listener may set the colour it is drawn with. */
public class Canvas3 implements Event {
    private static final UsageCounter listeners = new UsageCounter();

    public static UsageCounter getEventListeners() {
        return listeners;
    }

    @Override
    public UsageCounter getListeners() {
        return listeners;
    }

    public static void setColor(float red, float green, float blue, float alpha) {
        GL11.glColor4f(red, green, blue, alpha);
    }
}
