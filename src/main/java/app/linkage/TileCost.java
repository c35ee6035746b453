/*
 * Cost and passability queries for TileMap positions, plus a settable width and height.
 */
package app.linkage;

public interface TileCost {

    int getWidth();

    int getHeight();

    void setSize(int width, int height);

    float getCost(TileMap tile, int x, int y);

    boolean isPassable(TileMap tile, int x, int y);
}
