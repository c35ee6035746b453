package app.linkage;

/** Maps a point of a filled shape to the texture coordinates of its fill. */
public interface Projector {
    Point2D projectPoint(float x, float y);
}
