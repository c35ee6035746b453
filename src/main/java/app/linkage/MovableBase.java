package app.linkage;

/** An element that moves along when the panel holding it is dragged. */
public interface MovableBase {
    void move(double deltaX, double deltaY);
}
