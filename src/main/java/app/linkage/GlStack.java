package app.linkage;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.lwjgl.opengl.GL11;

/** Reads of GL state and client arrays. */
public class GlStack {
    public static void getInteger(int name, IntBuffer result) {
        GL11.glGetInteger(name, result);
    }

    public static void getFloat(int name, FloatBuffer result) {
        GL11.glGetFloat(name, result);
    }

    public static void vertexPointer(int size, int stride, FloatBuffer pointer) {
        GL11.glVertexPointer(size, stride, pointer);
    }
}
