package app.linkage;

import java.util.EnumMap;
import java.util.Map;

/**
 * A guide between an edge of another box and the matching edge of a dragged one: the line from
 * (x1, y1) to (x2, y2), and how far the dragged edge is from the other along each axis.
 */
public class Snap {
    private final Map<Edge, Double> coordinates = new EnumMap<>(Edge.class);
    private final Edge edge;

    public Snap(double x1, double y1, double x2, double y2, Edge edge, Edge otherEdge, double position) {
        coordinates.put(Edge.LEFT, x1);
        coordinates.put(Edge.TOP, y1);
        coordinates.put(Edge.RIGHT, x2);
        coordinates.put(Edge.BOTTOM, y2);
        this.edge = edge;
    }

    public Map<Edge, Double> getCoordinates() { return coordinates; }
    public Edge getEdge() { return edge; }
    public double getDeltaX() { return coordinates.get(Edge.RIGHT) - coordinates.get(Edge.LEFT); }
    public double getDeltaY() { return coordinates.get(Edge.BOTTOM) - coordinates.get(Edge.TOP); }
}
