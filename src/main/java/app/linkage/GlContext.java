package app.linkage;

import java.nio.FloatBuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

/** Immediate-mode OpenGL calls, kept behind one object so drawing code can share it. */
public class GlContext {
    private final FloatBuffer colorBuffer = BufferUtils.createFloatBuffer(16);
    private final float[] color = {1f, 1f, 1f, 1f};

    public void begin(int mode) {
        GL11.glBegin(mode);
    }

    public void end() {
        GL11.glEnd();
    }

    public void push() {
        GL11.glPushMatrix();
    }

    public void pop() {
        GL11.glPopMatrix();
    }

    public void translate(float x, float y, float z) {
        GL11.glTranslatef(x, y, z);
    }

    public void vertex(float x, float y) {
        GL11.glVertex2f(x, y);
    }

    public void vertex(float x, float y, float z) {
        GL11.glVertex3f(x, y, z);
    }

    public void color(float red, float green, float blue, float alpha) {
        setBounds(red, green, blue, alpha);
    }

    /** Sets the current colour. */
    public void setBounds(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
        GL11.glColor4f(red, green, blue, alpha);
    }

    /** The current colour as red, green, blue, alpha. */
    public float[] getBounds() {
        colorBuffer.clear();
        GL11.glGetFloat(GL11.GL_CURRENT_COLOR, colorBuffer);
        colorBuffer.get(color, 0, 4);
        return color.clone();
    }

    /** Sends what has been issued so far. */
    public void reset() {
        GL11.glFlush();
    }

    public void lineWidth(float width) {
        GL11.glLineWidth(width);
    }

    public void enable(int capability) {
        GL11.glEnable(capability);
    }

    public void disable(int capability) {
        GL11.glDisable(capability);
    }

    public void enableCap(int capability) {
        enable(capability);
    }

    public void disableCap(int capability) {
        disable(capability);
    }

    public void setDepthFunc(int function) {
        GL11.glDepthFunc(function);
    }

    public void setDepthWrite(boolean write) {
        GL11.glDepthMask(write);
    }

    public void setColorWrite(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    public void setClearDepth(float depth) {
        GL11.glClearDepth(depth);
    }

    public void clear(int mask) {
        GL11.glClear(mask);
    }

    public int genLists(int count) {
        return GL11.glGenLists(count);
    }

    public void newList(int list, int mode) {
        GL11.glNewList(list, mode);
    }

    public void endList() {
        GL11.glEndList();
    }

    public void callList(int list) {
        GL11.glCallList(list);
    }

    public void deleteLists(int list, int count) {
        GL11.glDeleteLists(list, count);
    }

    public boolean supportsFramebuffers() {
        return GLContext.getCapabilities().GL_EXT_framebuffer_object;
    }
}
