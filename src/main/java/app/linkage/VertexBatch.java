/*
 * Collects vertex positions and optional texture coordinates in float arrays, copies them into
 * direct buffers and draws them with client-side arrays. A typical sequence is allocate,
 * optionally createTexBuffers, then reset, the add calls and flush, which fills the buffers and
 * calls draw.
 */
package app.linkage;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

// Handles rendering vertex and texture data.
public class VertexBatch {

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] vertices;
    private float[] texCoords;
    private int vertexCount;
    /**
     * Defaults to 0x7, the value of GL11.GL_QUADS, until allocate sets another mode.
     */
    private int primitiveMode = 0x7;
    private int vertexIndex;
    private int texIndex;
    /**
     * Floats per vertex, passed to the vertex pointer; it must match the add method used, 2 for
     * addVertex and 3 for addVertex3.
     */
    private int componentCount = 2;

    public void allocateWithDefaults(int count, int mode) {
        allocate(count, mode, 3);
    }

    public void addTexCoord(float x, float y) {
        texCoords[texIndex++] = x;
        texCoords[texIndex++] = y;
    }

    public void addVertex3(double x, double y, double z) {
        vertices[vertexIndex++] = (float) x;
        vertices[vertexIndex++] = (float) y;
        vertices[vertexIndex++] = (float) z;
    }

    public void createTexBuffers() {
        // Must follow allocate, since the sizes come from vertexCount; once texCoords exists, draw
        // also enables and sends texture coordinates.
        texCoords = new float[this.vertexCount * 2];
        texCoordBuffer = BufferUtils.createFloatBuffer(this.vertexCount * 2);
    }


    public void allocate(int vertexCount, int primitiveMode, int componentCount) {
        this.vertexCount = vertexCount;
        this.primitiveMode = primitiveMode;
        this.componentCount = componentCount;

        vertices = new float[this.vertexCount * this.componentCount];
        vertexBuffer = BufferUtils.createFloatBuffer(this.vertexCount * this.componentCount);
    }

    public void reset() {
        // Rewinds the write positions so that the next add calls overwrite the arrays from the
        // start.
        vertexIndex = 0;
        texIndex = 0;
        vertexBuffer.clear();
    }

    public VertexBatch() {
        // Both indices start at -1, so an add call before reset or draw fails with an array index
        // exception.
        this.vertexIndex = -1;
        this.texIndex = -1;
    }

    // Actually render the vertices to the GL.
    public void draw() {
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        if (this.texCoords != null) {
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }
        GlStack.vertexPointer(this.componentCount, 0, vertexBuffer);
        if (this.texCoords != null) {
            GL11.glTexCoordPointer(2, 0, this.texCoordBuffer);
        }
        // Always draws the full allocated vertexCount.
        GL11.glDrawArrays(this.primitiveMode, 0, this.vertexCount);
        if (this.texCoords != null) {
            GL11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        }

        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);

        // Resetting the indices lets the next batch be written without a separate reset call.
        this.vertexIndex = 0;
        this.texIndex = 0;
    }

    public void flush() {
        // The whole array is copied no matter how many vertices were added, and flip sets the
        // limit for reading by GL.
        this.vertexBuffer.put(vertices);
        this.vertexBuffer.flip();
        if (this.texCoords != null) {
            this.texCoordBuffer.put(texCoords);
            this.texCoordBuffer.flip();
        }
        draw();
    }

    public void addVertex(float x, float y) {
        vertices[vertexIndex++] = x;
        vertices[vertexIndex++] = y;
    }
}
