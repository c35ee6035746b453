package app.linkage;

/** Maps a point of the screen into a drawing context. */
public interface PointTransform {
    float[] transformPoint(Context3 context, float x, float y);
}
