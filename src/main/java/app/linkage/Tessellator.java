package app.linkage;

public interface Tessellator {
    int triangleCount();

    void addLoop();

    void addPoint(float x, float y);

    boolean computeTriangles();

    float[] getVertex(int triangleIndex, int vertexIndex);
}
